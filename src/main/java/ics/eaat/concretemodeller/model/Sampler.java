package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.ErrorStatus;
import ics.eaat.abstractmodeller.throwables.exceptions.AbstractException;
import ics.eaat.concretemodeller.model.IPrm.SamplingMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * A plain stand-in for the inference engine, which no served package provides. Every attribute is
 * Boolean: its derivation is read as the probability that it is true, its evidence is "true" or
 * "false". Deterministic: the probability, or the evidence as 1/0. Rejection: draws from the
 * priors, those disagreeing with an evidence are dropped. Metropolis-Hastings: a chain that flips
 * each free attribute with the boolean jump probability and accepts by the prior ratio.
 */
public class Sampler implements Runnable {

	private final IPrm iprm;
	/** The attributes with a valid derivation, with their priors and evidences (-1 = none). */
	private final ArrayList<IPrmAttribute> attributes = new ArrayList<IPrmAttribute>();
	private double[] priors;
	private int[] evidences;
	private final ArrayList<ErrorStatus> problematicDerivations = new ArrayList<ErrorStatus>();
	private final Random random = new Random();
	private volatile int samplesPerformed;
	private volatile boolean stopRequested;
	private volatile boolean interrupted;
	private volatile boolean finished;

	public Sampler(IPrm iprm) {
		this.iprm = iprm;
	}

	/**
	 * Reads the priors and evidences and clears old values. A deterministic calculation is done
	 * when this returns; sampling goes on on its own thread.
	 */
	public void start() throws AbstractException {
		ArrayList<double[]> input = new ArrayList<double[]>();
		for(IPrmClass iprmClass: iprm.getIPrmClasses()){
			for(IPrmAttribute iAttribute: iprmClass.getIPrmAttributes()){
				iAttribute.setCalculatedValues(new double[0]);
				String derivation = iAttribute.getAttribute().getDerivation();
				double prior;
				try {
					prior = Double.parseDouble(String.valueOf(derivation).trim());
				} catch (NumberFormatException e) {
					problematicDerivations.add(new ErrorStatus(iAttribute + ": derivation \"" + derivation + "\" is not a number", e));
					continue;
				}
				if(!(prior >= 0 && prior <= 1)){
					problematicDerivations.add(new ErrorStatus(iAttribute + ": derivation " + derivation + " is not a probability in [0,1]", null));
					continue;
				}
				String evidence = iAttribute.getContinuousEvidence();
				attributes.add(iAttribute);
				input.add(new double[]{prior, "true".equals(evidence) ? 1 : "false".equals(evidence) ? 0 : -1});
			}
		}
		int n = attributes.size();
		priors = new double[n];
		evidences = new int[n];
		for(int i = 0; i < n; i++){
			priors[i] = input.get(i)[0];
			evidences[i] = (int) input.get(i)[1];
		}
		if(iprm.isPoclDeterministicCalculation()){
			for(int i = 0; i < n; i++){
				attributes.get(i).setCalculatedValues(new double[]{evidences[i] >= 0 ? evidences[i] : priors[i]});
			}
			finished = true;
		} else {
			Thread thread = new Thread(this, "Sampler");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Samples, then writes the kept states (all of them so far when stopped early).
	 */
	@Override
	public void run() {
		int n = attributes.size();
		int total = iprm.getTotalSamples();
		double[][] values = new double[n][total];
		int kept = 0;
		if(iprm.getSamplingMethod() == SamplingMethod.REJECTION){
			draws: for(int s = 0; s < total && !stopRequested; s++, samplesPerformed++){
				for(int i = 0; i < n; i++){
					values[i][kept] = draw(i);
					if(evidences[i] >= 0 && values[i][kept] != evidences[i]){
						continue draws;
					}
				}
				kept++;
			}
		} else {
			double[] state = new double[n];
			for(int i = 0; i < n; i++){
				state[i] = evidences[i] >= 0 ? evidences[i] : draw(i);
			}
			int burnIn = iprm.getBurnInSamples();
			double jump = iprm.getBooleanJumpProbability();
			for(int s = 0; s < burnIn + total && !stopRequested; s++, samplesPerformed++){
				double[] proposal = state.clone();
				double ratio = 1;
				for(int i = 0; i < n; i++){
					if(evidences[i] < 0 && random.nextDouble() < jump){
						proposal[i] = 1 - state[i];
						ratio *= probability(i, proposal[i]) / probability(i, state[i]);
					}
				}
				if(random.nextDouble() < ratio){
					state = proposal;
				}
				if(s >= burnIn){
					for(int i = 0; i < n; i++){
						values[i][kept] = state[i];
					}
					kept++;
				}
			}
		}
		for(int i = 0; i < n; i++){
			attributes.get(i).setCalculatedValues(Arrays.copyOf(values[i], kept));
		}
		interrupted = stopRequested;
		finished = true;
	}

	/** A draw of attribute i from its prior: 1 (true) or 0 (false). */
	private double draw(int i) {
		return random.nextDouble() < priors[i] ? 1 : 0;
	}

	/** The prior probability of attribute i having value x. */
	private double probability(int i, double x) {
		return x == 1 ? priors[i] : 1 - priors[i];
	}

	/** Ends sampling early; the run then counts as interrupted. */
	public void stop() {
		stopRequested = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public int getNumberOfSamplesPerformed() {
		return samplesPerformed;
	}

	public ArrayList<ErrorStatus> getProblematicDerivations() {
		return problematicDerivations;
	}
}
