/*
 * A page-model Element that appears on the form as a multi-select combo field. The constructor
 * stores the sign, name and combo items. addToFront writes the design-time appearance, either an
 * EntryFieldAp inside the element's entry or a FieldAp inside its area's container, and copies the
 * showTitle and mustinput flags onto it. bindCtrlMapping does runtime binding: it adds the sign as
 * a property of the main entity type only when that property is missing, and then adds the runtime
 * control built by getControl to the element's container. getControl binds a MulComboEdit to the
 * view's model under the element's sign.
 */
package kd.epm.emr.formplugin.adanalytics.control;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.page.model.Element;

public class MutilComboEditElement extends Element {


	private static final long serialVersionUID = 1L;
	
	/**
	 * The list is stored as passed in, with no copy or null check, and is handed to each
	 * MulComboEdit that getControl creates.
	 */
	private List<ComboItem> items;
	//自定义参数
	private boolean showTitle = true;
	private boolean mustinput = true;
	
	public boolean isShowTitle() {
		return showTitle;
	}
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
	public boolean isMustinput() {
		return mustinput;
	}
	public void setMustinput(boolean mustinput) {
		this.mustinput = mustinput;
	}
	@Override
	public Control getControl(IFormView view) {
		// A new control is built on every call. Its key equals the sign, which ties it to the
		// property of the same name that bindCtrlMapping adds.
		MulComboEdit edit = new MulComboEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		edit.setComboItems(getItems());
		// Inside an entry, the entry key makes the control bind to row values instead of header
		// values.
		if(this.getEntry() != null) {
			edit.setEntryKey(this.getEntry().getSign());
		}
		return edit;
	}
		
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = (MainEntityType) view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// The guard keeps repeated calls from adding a duplicate property, and also skips adding
		// the runtime control again.
		if (!props.containsKey(this.getSign())) {
			addComboFieldToMainEntity(getContainer(view), mainEntityType, this.entityMeta, this.getSign(), view.getModel(), view);
		}
	}
	
	public void addToFront() {
		// The appearance's key and id are both the sign, matching the field and the runtime
		// control.
		Object ap = this.getEntry() != null ? new EntryFieldAp() : new FieldAp();
		((FieldAp) ap).setName(new LocaleString(this.getName()));
		((FieldAp) ap).setKey(this.getSign());
		((FieldAp) ap).setId(this.getSign());
		MulComboField combo = new MulComboField();
		combo.setId(this.getSign());
		combo.setKey(this.getSign());
		((FieldAp) ap).setField(combo);
		((FieldAp) ap).setLock(this.getLock());
		((FieldAp) ap).setShowTitle(this.isShowTitle());
		((FieldAp) ap).setWidth(getWidth());
		setDefaultStyle((ControlAp) ap);
		// The required flag is set on the field, while the title flag above is set on the
		// appearance.
		combo.setMustInput(this.isMustinput());
		// An element that has an entry goes into the entry's appearance items, and any other
		// element goes into its area's container items.
		if (this.getEntry() != null) {
			getEntry().getEntryAp().getItems().add((EntryFieldAp)ap);
		} else {
			getArea().getContainerap().getItems().add((FieldAp)ap);
		}
	}
	
	public MutilComboEditElement(String sign, String name,List<ComboItem> items) {
		this.setSign(sign);
		this.setName(name);
		this.setItems(items);
	}
	
	protected void addComboFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
                                             EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view) {
		// The value is declared as a text property, so the selected values are held in one text
		// value.
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		// For an entry grid, the property is also added to the row type of the entry property
		// named by the container key, so every row carries the field. This assumes the main entity
		// has an EntryProp under that key.
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))
					._collectionItemPropertyType.addProperty(fieldprop);
		}
		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		field.setF7MultipleSelect(true);
		MulComboField comboFiled = new MulComboField();
		comboFiled.setKey(fieldKey);
		comboFiled.setEntityMetadata(entityMeta);
		// The combo field is registered in the entity metadata before the runtime control is added
		// to the container.
		entityMeta.getItems().add(comboFiled);
		field.setField(comboFiled);
		Control control = getControl(view);
		targContainer.getItems().add(control);
	}
	public List<ComboItem> getItems() {
		return items;
	}
	public final void setItems(List<ComboItem> items) {
		this.items = items;
	}
	

}
