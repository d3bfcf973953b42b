/*
 * Computes values for every object attribute whose derivation parses as a probability in [0,1].
 * start runs on the caller's thread: it gathers priors and evidence, reports the other attributes,
 * and either writes results at once or starts run on a daemon thread. run samples Boolean states
 * and writes the kept ones, while IPrm reads the volatile fields from other threads.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.ErrorStatus;
import ics.eaat.concretemodeller.model.IPrm.SamplingMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * A plain stand-in for the inference engine: Boolean attributes whose
 * derivation is the probability of true; rejection or Metropolis-Hastings sampling.
 */
class Sampler implements Runnable {

	private final IPrm iprm = IPrm.getIPrm();
	/** The attributes with a valid derivation; for each its prior and evidence (-1 = none). */
	private final ArrayList<IPrmAttribute> attributes = new ArrayList<IPrmAttribute>();
	/**
	 * Filled together with attributes, so index i in both refers to the same attribute.
	 */
	private final ArrayList<double[]> input = new ArrayList<double[]>();
	final ArrayList<ErrorStatus> problematicDerivations = new ArrayList<ErrorStatus>();
	private final Random random = new Random();
	volatile int samplesPerformed;
	volatile boolean stopRequested;
	volatile boolean finished;

	/** Reads priors and evidences, clears old values; deterministic: the prior or the evidence as 1/0. */
	void start() {
		for (IPrmClass iprmClass : iprm.getIPrmClasses()) {
			for (IPrmAttribute iAttribute : iprmClass.iPrmAttributes) {
				// Cleared first, so an attribute skipped below ends with no values and a NaN mean.
				iAttribute.calculatedValues = new double[0];
				String derivation = iAttribute.getAttribute().getDerivation();
				double prior;
				try {
					// String.valueOf turns a null derivation into "null", which fails to parse and
					// is reported.
					prior = Double.parseDouble(String.valueOf(derivation).trim());
				} catch (NumberFormatException e) {
					problematicDerivations.add(new ErrorStatus(iAttribute + ": derivation \"" + derivation + "\" is not a number", e));
					continue;
				}
				// Negated range test, so NaN, which fails every comparison, is reported too.
				if (!(prior >= 0 && prior <= 1)) {
					problematicDerivations.add(new ErrorStatus(iAttribute + ": derivation " + derivation + " is not a probability in [0,1]", null));
					continue;
				}
				String evidence = iAttribute.continuousEvidence;
				attributes.add(iAttribute);
				input.add(new double[] { prior, "true".equals(evidence) ? 1 : "false".equals(evidence) ? 0 : -1 });
			}
		}
		if (iprm.isPoclDeterministicCalculation()) {
			for (int i = 0; i < attributes.size(); i++) {
				// Example: prior 0.3 with no evidence gives {0.3}; evidence "false" gives {0}.
				attributes.get(i).calculatedValues = new double[] { input.get(i)[1] >= 0 ? input.get(i)[1] : input.get(i)[0] };
			}
			finished = true;
		} else {
			Thread thread = new Thread(this, "Sampler");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** Samples, then writes the kept states (those so far when stopped early); finished however it ends. */
	public void run() {
		try {
			boolean rejection = iprm.getSamplingMethod() == SamplingMethod.REJECTION;
			int n = attributes.size(), total = iprm.getTotalSamples(), burnIn = rejection ? 0 : iprm.getBurnInSamples(), kept = 0;
			double jump = iprm.getBooleanJumpProbability();
			double[][] values = new double[n][total];
			double[] state = new double[n];
			for (int i = 0; i < n; i++) {
				// The starting state already matches the evidence, and Metropolis-Hastings never
				// flips an observed attribute.
				state[i] = evidence(i) >= 0 ? evidence(i) : draw(i);
			}
			// Counts every step, burn-in and rejected draws included, since the update also runs
			// on continue.
			for (int s = 0; s < burnIn + total && !stopRequested; s++, samplesPerformed++) {
				double[] proposal = state.clone();
				double ratio = 1;
				boolean rejected = false;
				for (int i = 0; i < n && !rejected; i++) {
					if (rejection) {
						proposal[i] = draw(i);
						// A draw that disagrees with the evidence rejects the whole sample and
						// stops the remaining draws.
						rejected = evidence(i) >= 0 && proposal[i] != evidence(i);
					} else if (evidence(i) < 0 && random.nextDouble() < jump) {
						double p = input.get(i)[0];
						proposal[i] = 1 - state[i];
						// Example: with p 0.2, a flip from 0 to 1 gives ratio 0.25 and is accepted
						// a quarter of the time.
						ratio *= state[i] == 1 ? (1 - p) / p : p / (1 - p);
					}
				}
				if (rejected) {
					continue;
				}
				if (rejection || random.nextDouble() < ratio) {
					state = proposal;
				}
				// The current state is stored whether or not the proposal was accepted; rejected
				// draws store nothing, so kept can end below total.
				if (s >= burnIn) {
					for (int i = 0; i < n; i++) {
						values[i][kept] = state[i];
					}
					kept++;
				}
			}
			for (int i = 0; i < n; i++) {
				attributes.get(i).calculatedValues = Arrays.copyOf(values[i], kept);
			}
		} finally {
			// Set in finally so that isSamplingFinished turns true even when sampling throws.
			finished = true;
		}
	}

	private double evidence(int i) {
		return input.get(i)[1];
	}

	/** A draw from the prior: 1 (true) or 0 (false). */
	private double draw(int i) {
		return random.nextDouble() < input.get(i)[0] ? 1 : 0;
	}
}
