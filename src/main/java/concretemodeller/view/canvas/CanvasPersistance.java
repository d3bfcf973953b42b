/*
 * Holds an object canvas in serialization form: its name, the name of its viewpoint, two flags and
 * the placed objects. It is written once through the constructor and only read back through the
 * getters. The list getter returns the stored list itself.
 */
package concretemodeller.view.canvas;

import java.io.Serializable;
import java.util.ArrayList;

/** An object canvas as the old ".cmCanvas" format stored it (read only). */
public class CanvasPersistance implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * The viewpoint is kept by name, so reading it back needs a lookup by name.
	 */
	private String viewPointName;
	private boolean attributeBased;
	private boolean analysisPanel;
	private ArrayList<IPrmClassWidgetPersistance> iPrmClassWidgetPersistances;

	public CanvasPersistance(String name, String viewPointName, boolean attributeBased, boolean analysisPanel,
			ArrayList<IPrmClassWidgetPersistance> iPrmClassWidgetPersistances) {
		this.name = name;
		this.viewPointName = viewPointName;
		this.attributeBased = attributeBased;
		this.analysisPanel = analysisPanel;
		this.iPrmClassWidgetPersistances = iPrmClassWidgetPersistances;
	}

	public String getName() {
		return name;
	}

	public String getViewPointName() {
		return viewPointName;
	}

	public boolean isAttributeBased() {
		return attributeBased;
	}

	public boolean isAnalysisPanel() {
		return analysisPanel;
	}

	public ArrayList<IPrmClassWidgetPersistance> getiPrmClassWidgetPersistances() {
		return iPrmClassWidgetPersistances;
	}
}
