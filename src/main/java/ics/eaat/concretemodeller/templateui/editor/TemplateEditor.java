/*
 * Shows a template in a read-only canvas. init takes the template from its editor input, then adds
 * each component and places it on a grid four columns wide. The editor accepts IPrmClass objects
 * and leaves the check on a class to canAddInstanceOf.
 */
package ics.eaat.concretemodeller.templateui.editor;

import ics.eaat.abstractcanvas.CanvasEditor;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractnode.node.Node;
import ics.eaat.concretemodeller.controller.TemplateCanvasBase;
import ics.eaat.concretemodeller.controller.TemplateEditorInput;
import ics.eaat.concretemodeller.model.IPrmClass;
import ics.eaat.concretemodeller.model.ITemplate;
import ics.eaat.concretemodeller.model.ITemplateComponent;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/** Shows the components of a template, four in a row, read only; a nested template opens its own editor. */
public class TemplateEditor extends CanvasEditor<Node> implements TemplateCanvasBase<Node> {

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		// The editor must be opened with a TemplateEditorInput; any other input fails here with
		// ClassCastException.
		ITemplate template = ((TemplateEditorInput) input).getTemplate();
		name = template.getName();
		readOnly = true;
		int i = 0;
		for (ITemplateComponent component : template.getComponents()) {
			addObject(component);
			// Cells are 200 wide and 150 tall, starting at 10. For example, the fifth component (i
			// = 4) goes to column 0, row 1, which is (10, 160).
			setObjectLocation(component, new Rectangle(10 + 200 * (i % 4), 10 + 150 * (i / 4), -1, -1));
			i++;
		}
	}

	public Class<?> getType() {
		return IPrmClass.class;
	}

	public boolean canAddObject(PrmClass prmClass) {
		return canAddInstanceOf(prmClass);
	}
}
