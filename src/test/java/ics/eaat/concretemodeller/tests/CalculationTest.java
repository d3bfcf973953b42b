/*
 * Drives the Controller's calculation on a small class model built in code. The derivations of
 * attributes A and B serve as priors. Before each test, model resets the shared IPrm: it registers
 * Calc once, drops all objects, makes x and y, and sets the priors to 0.3 and 0.5. Each test then
 * chooses deterministic or sampling settings, sets evidence, and checks calculated values, alarms,
 * settings or statistics.
 */
package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ReferenceSlot;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.model.IPrmClass;

import java.util.ArrayList;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

/** Calculation, settings and statistics on a class Calc (A, B; slot next, derived next2 = next.next), objects x, y. */
public class CalculationTest {
	static final PrmClass CALC = new PrmClass("Calc");
	static final Attribute A = new Attribute("A", CALC), B = new Attribute("B", CALC);
	static final ReferenceSlot NEXT = new ReferenceSlot("next", CALC, CALC), NEXT2 = new ReferenceSlot("next2", CALC, CALC);
	IPrm iprm = IPrm.getIPrm();
	Controller c;
	IPrmClass x, y;

	@Before
	public void model() {
		c = Controller.getIntance(PlatformUI.getWorkbench());
		// next2 reaches the objects two next steps away; statisticsTotals counts these links.
		NEXT2.setDerivation("next.next");
		// The meta-model outlives each test, so Calc is added only the first time, while objects
		// are cleared every time.
		if (!iprm.getMetaModel().getPrmClasses().contains(CALC)) {
			iprm.getMetaModel().getPrmClasses().add(CALC);
		}
		iprm.removeAllIPrmClasses();
		x = iprm.createIPrmClass(CALC);
		y = iprm.createIPrmClass(CALC);
		priors("0.3", "0.5");
	}

	@Test
	public void deterministicGivesPriorOrEvidenceInvalidEvidenceRaisesTheAlarmAndIsNotApplied() {
		// In deterministic mode, as the assertions show, an attribute without evidence gets its
		// prior as a single value, and one with evidence gets 1 or 0.
		c.setPOCLDeterministicCalculation(true);
		iprm.setEvidence(att(y, A), "true");
		// "maybe" is not a boolean value: it raises the alarm and is not applied, so y.A keeps
		// "true" and calculates to 1.
		iprm.setEvidence(att(y, A), "maybe");
		assertTrue(iprm.isInvalidEvidenceAlarm());
		iprm.clearInvalidEvidenceAlarm();
		iprm.setEvidence(att(y, B), "false");
		c.calculate();
		// A delta of 0 demands exact values: deterministic mode returns the prior 0.3 with no
		// sampling noise.
		assertArrayEquals(new double[] { 0.3 }, att(x, A).getCalculatedValues(), 0);
		assertArrayEquals(new double[] { 0.5 }, att(x, B).getCalculatedValues(), 0);
		assertArrayEquals(new double[] { 1 }, att(y, A).getCalculatedValues(), 0);
		assertArrayEquals(new double[] { 0 }, att(y, B).getCalculatedValues(), 0);
	}

	@Test
	public void rejectionKeepsDrawsAgreeingWithEvidenceNoneWhenImpossible() {
		settings("REJECTION", 4000, 0, 0.1);
		// A prior of 0 makes A false in every draw, so the evidence A = true rejects all 4000
		// draws.
		priors("0", "0.5");
		iprm.setEvidence(att(x, A), "true");
		c.calculate();
		// With no accepted draw, every attribute gets an empty array, even y.A, which is unrelated
		// to the evidence, and the Controller flags the evidence.
		assertEquals(0, att(x, B).getCalculatedValues().length);
		assertEquals(0, att(y, A).getCalculatedValues().length);
		assertTrue(c.isProblematicEvidence());
	}

	@Test
	public void badDerivationIsReportedAndGetsNoValues() {
		ArrayList<String> log = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> log.add(status.getMessage());
		// The listener collects messages written to the platform log during calculate. It is
		// removed before the assertions, so a failing assertion cannot leave it attached.
		Platform.addLogListener(listener);
		c.setPOCLDeterministicCalculation(true);
		priors("high", "1.5");
		c.calculate();
		Platform.removeLogListener(listener);
		// Four problems are the two attributes on each of x and y, so the prior 1.5 is refused as
		// well as "high".
		assertEquals(4, iprm.getProblematicDerivations().size());
		assertTrue(iprm.getProblematicDerivations().get(0).hasException());
		assertEquals(0, att(x, B).getCalculatedValues().length);
		assertTrue(log.toString(), log.toString().contains("\"high\" is not a number"));
	}

	@Test
	public void cancelStopsSampling() {
		// A burn-in of 2,000,000,000 keeps the sampler running far longer than the test, so only
		// Cancel can end it.
		settings("METROPOLIS_HASTINGS", 10, 2000000000, 0.1);
		// calculate does not return until sampling ends, so the press is scheduled first and fires
		// from the event loop while the progress dialog is open.
		Display.getCurrent().timerExec(400, () -> ProjectFilesTest.pressLater("Progress Information", "Cancel", false));
		c.calculate();
		assertTrue(iprm.isSamplingInterrupted());
		assertTrue(iprm.getNumberOfSamplesPerformed() > 0);
		// A cancelled run keeps no results, even though samples were drawn.
		assertEquals(0, att(x, A).getCalculatedValues().length);
	}

	@Test
	public void settingsRoundTrip() {
		// Each pair is a property id and the text it should read back as. As checked below,
		// sampling 1 selects METROPOLIS_HASTINGS, and the boolean range is the boolean jump
		// probability.
		String[][] edits = { { "PROPERTY_SAMPLING", "1" }, { "PROPERTY_SAMPLES", "1234" }, { "PROPERTY_BURN_SAMPLES", "77" },
				{ "PROPERTY_BOOL_RANGE", "0.25" }, { "PROPERTY_DOUBLE_EQUALITY_RANGE", "0.5" }, { "PROPERTY_INT_RANGE", "3" } };
		for (String[] edit : edits) {
			c.setPropertyValue(edit[0], edit[1]);
			assertEquals(edit[1], c.getPropertyValue(edit[0]).toString());
		}
		assertEquals(IPrm.SamplingMethod.METROPOLIS_HASTINGS, iprm.getSamplingMethod());
		assertEquals(0.25, iprm.getBooleanJumpProbability(), 0);
		// Editing the settings marks the project unsaved.
		assertFalse(c.isSaved());
	}

	@Test
	public void statisticsTotals() {
		IPrmClass z = iprm.createIPrmClass(CALC);
		iprm.createAssociation(x.getIPort(NEXT, true), y.getIPort(NEXT, false));
		iprm.createAssociation(y.getIPort(NEXT, true), z.getIPort(NEXT, false));
		assertEquals(3, c.getTotalObjects());
		assertEquals(3, (int) c.getTotalObjectsByPrmClass().get(CALC));
		assertEquals(2, c.getTotalNumberOfNonDerivedRelations());
		assertEquals(1, c.getTotalNumberOfDerivedRelations()); // x reaches z along next.next
	}

	private void priors(String a, String b) {
		A.setDerivation(a);
		B.setDerivation(b);
	}

	private void settings(String method, int samples, int burnIn, double jump) {
		// Deterministic mode is switched off on every call, because model does not reset it after
		// a test has turned it on. Only the method, sample count, burn-in and jump probability
		// vary here.
		c.setPOCLDeterministicCalculation(false);
		c.setPOCLConfigurations(samples, burnIn, true, 0.01, method, 1, 1, 1, jump, false, false, false);
	}

	private static IPrmAttribute att(IPrmClass object, Attribute attribute) {
		return object.getIPrmAttribute(attribute);
	}
}
