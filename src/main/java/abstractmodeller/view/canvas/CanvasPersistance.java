/*
 * Holds a class-model canvas in Java serialization form: its name, the list of placed classes and
 * three display flags. Every value is set once in the constructor and only read back by the
 * getters, so nothing changes after construction. The list getter returns the stored list itself.
 */
package abstractmodeller.view.canvas;

import java.io.Serializable;
import java.util.ArrayList;

/** A class-model canvas as the old ".amCanvas" format stored it (read only). */
public class CanvasPersistance implements Serializable {
	/**
	 * A fixed serialVersionUID keeps streams written with this class readable as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private ArrayList<PrmClassWidgetPersistance> prmClassWidgetPersistances;
	private boolean classRelationShowing;
	private boolean labelsShowing;
	private boolean attributeShowing;

	public CanvasPersistance(String name, ArrayList<PrmClassWidgetPersistance> prmClassWidgetPersistances,
			boolean classRelationShowing, boolean labelsShowing, boolean attributeShowing) {
		this.name = name;
		this.prmClassWidgetPersistances = prmClassWidgetPersistances;
		this.classRelationShowing = classRelationShowing;
		this.labelsShowing = labelsShowing;
		this.attributeShowing = attributeShowing;
	}

	public String getName() {
		return name;
	}

	public ArrayList<PrmClassWidgetPersistance> getPrmClassWidgetPersistances() {
		return prmClassWidgetPersistances;
	}

	public boolean isClassRelationShowing() {
		return classRelationShowing;
	}

	public boolean isLabelsShowing() {
		return labelsShowing;
	}

	public boolean isAttributeShowing() {
		return attributeShowing;
	}
}
