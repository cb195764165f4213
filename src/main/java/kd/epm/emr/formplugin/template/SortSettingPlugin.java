/*
 * Shows a list of row/column fields as pairs of a tick box and a read-only text field, lets the
 * user reorder them by drag and drop, and returns the final order to the opening form. Input
 * arrives serialized in the "data_parameter" custom parameter. refreshData rebuilds the whole
 * panel from a list and stores a sign-to-field map in the page cache, which dealElementDrop and
 * getRowColFieldInfos read back through getRowColFieldInfoMap. Each drop computes a new order and
 * calls refreshData again, and the OK button reads the order off the panel's tick boxes.
 */
package kd.epm.emr.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.emr.business.template.model.RowColFieldInfo;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.util.DragUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class SortSettingPlugin extends AbstractEmrBaseFormPlugin implements DynamicPage {
	private static final String BTNOK = "btnok";
	private static final String BTNCANCEL = "btncancel";
	private static final String CUR_DATA = "rowcolfieldinfos_map";
	private static final String DATAPANEL = "datapanel";
	/**
	 * Holds sign-to-field entries for both the tick-box copies and the text fields; it is filled
	 * lazily from the page cache, so read it through getRowColFieldInfoMap.
	 */
	private Map<String,RowColFieldInfo> fieldInfoMap;


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK,BTNCANCEL);
	}
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		initPageData();
	}
	/**
	 * The panel is built only when the input list has entries; a missing or non-string parameter
	 * leaves the panel blank.
	 */
	public void initPageData(){
		List<RowColFieldInfo> infos=getInputRowColFieldInfos();
		if (CollectionUtils.isNotEmpty(infos)) {
			refreshData(infos);
		}
	}

	/**
	 * Rebuilds the single DATAPANEL area from scratch in the given order, so the list order
	 * becomes the on-screen order.
	 */
	public void refreshData(List<RowColFieldInfo> newInfos){
		Map<String,RowColFieldInfo> map=new HashMap<>(16);
		Page  page = new Page();
		page.setChangeable(true);
		Area area = new Area(DATAPANEL);
		// Each field yields a tick-box element followed by its text element, so the area holds
		// alternating pairs. Both signs go into the map so either element can be resolved back to
		// its field.
		newInfos.forEach(info->{
			RowColFieldInfo copyCheckBox = info.copyCheckBox();
			map.put(copyCheckBox.getSign(), copyCheckBox);
			area.addElement(getElement(copyCheckBox));
			area.addElement(getElement(info));
			map.put(info.getSign(), info);
		});
		page.addArea(area);
		commonAction(page);
		cacheRowColFieldInfoMap(map);
		this.getModel().beginInit();
		newInfos.forEach(info ->{
			if (info.isCheckBox()) {
				this.setValue(info.getSign(),false,false);
			} else {
				// Text fields show display number and name joined by a bar, e.g. show number 1001
				// and name Sales give "1001|Sales".
				this.setValue(info.getSign(),info.getShowNum()+"|"+info.getFieldName(),false);
			}
		});
		setPage(this.getView(),page,false);
		this.getModel().endInit();
		getView().updateView(DATAPANEL);
	}

	public Element getElement(RowColFieldInfo rowColFieldInfo){
		Element element;
		if (rowColFieldInfo.isCheckBox()) {
			element=new CheckBox("",rowColFieldInfo.getSign());
		}else {
			// Text elements get edit and field style 1 and are locked in the new and edit states,
			// so their content cannot be typed over and only their position changes.
			element = new TextEditElement(rowColFieldInfo.getFieldName(),
					rowColFieldInfo.getSign(), rowColFieldInfo.getFieldNum());
			((TextEditElement) element).setEditStyle(1);
			((TextEditElement) element).setFieldStyle(1);
			element.setLock("new,edit");
		}
		element.setCustomStyle(c -> setDefaultStyle((FieldAp)c, rowColFieldInfo.isCheckBox(),rowColFieldInfo.isProperty()));
		return element;
	}
	/**
	 * @desription 设置多选框和文本样式
	 * @param isCheckBox
	 */
	private void setDefaultStyle(FieldAp fieldAp,boolean isCheckBox,boolean isProperty){
		fieldAp.setQuickAddNew(false);
		fieldAp.setFireUpdEvt(true);
		fieldAp.setFieldTextAlign("left");
		fieldAp.setTextAlign("left");
		fieldAp.setHeight(new LocaleString("30px"));
		Style style=new Style();
		fieldAp.setLabelDirection("v");
		Margin margin=new Margin();
		margin.setLeft("0px");
		margin.setRight("0px");
		margin.setBottom("0px");
		fieldAp.setShowTitle(false);
		// Tick boxes are narrow, lifted by a negative top margin and given the higher z-index so
		// they sit beside their text. Text fields take 80% of the width, and only fields that are
		// not properties get a white background and bold text.
		if (isCheckBox) {
			fieldAp.setFontSize(12);
			fieldAp.setWidth(new LocaleString("40px"));
			fieldAp.setZIndex(1);
			margin.setTop("-10px");
		}else{
			fieldAp.setFontSize(14);
			fieldAp.setZIndex(0);
			fieldAp.setAlignSelf("center");
			fieldAp.setWidth(new LocaleString("80%"));
			margin.setTop("2px");
			if (!isProperty) {
				fieldAp.setFieldBackColor("#ffffff");
				fieldAp.setFontWeight("bold");
			}
		}
		style.setMargin(margin);
		fieldAp.setStyle(style);
	}
	/**
	 * Controls are marked for dragging only after the page is registered and rendered, because
	 * allDrag looks each control up on the view by its sign.
	 */
	private void commonAction(Page page){
		setPage(this.getView(),page);
		page.updatePage(this.getView());
		allDrag(page);
	}
	@SuppressWarnings("unchecked")
	private void allDrag(Page page){
		IFormView view = this.getView();
		page.getAreaList().forEach(a->{
			view.getControl(a.getSign()).setDroppable(true);
			a.getElementListList().forEach(e->{
				String sign = e.getSign();
				if(e instanceof TextEditElement){
					view.getControl(sign).setDroppable(true);
					view.getControl(sign).setDraggable(true);
				}
			});
		});
	}
	/**
	 * Only "drop" events are handled; any other custom event is ignored.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		if("drop".equals(name)){
			dealElementDrop(e.getEventArgs());
		}
	}
	/**
	 * Ticked fields move together as one block, while dragging an unticked field moves only that
	 * field; every other text field keeps its relative order.
	 */
	public void dealElementDrop(String eventArgs) {
		String[] msg = DragUtil.translateMessage(eventArgs);
		String target = (String)msg[0];   // 目标区域或元素
		String source = (String)msg[1];   // 拖拽元素
		Page page = getPage(this.getView());
		if(page !=null){
			// The page holds only the DATAPANEL area, so any area found is that one.
			Optional<Area> optional = page.getAreaList().stream().findAny();
			if(optional.isPresent()){
				Area area = optional.get();
				//勾选的列名
				List<RowColFieldInfo> selectedInfos = getRowColFieldInfos(area, true);
				RowColFieldInfo fieldInfo=getRowColFieldInfoMap().get(source);
				if(fieldInfo!=null){
					List<RowColFieldInfo> newInfos=new ArrayList<>(16);
					if(!selectedInfos.contains(fieldInfo)){//没被勾选的=>>只能移动位置
						/**
						 * 没被勾选的只能排在勾选的前面或后面
						 */
						selectedInfos = Lists.newArrayList(fieldInfo);
					}
					if(CollectionUtils.isNotEmpty(selectedInfos)){
						// Stays true until a moved field is passed before the target, meaning the
						// block came from below it; the block then lands before the target,
						// otherwise after it. With order A,B,C,D, dragging C onto A gives C,A,B,D,
						// and dragging A onto C gives B,C,A,D.
						boolean isDown2Up = true;
						for(Element e:area.getElementListList()){
							if(e instanceof TextEditElement){
								RowColFieldInfo info = getRowColFieldInfoMap().get(e.getSign());
								if(e.getSign().equals(target)){//<--鼠标中点移动
									if(!selectedInfos.contains(info)){
										if(isDown2Up){
											selectedInfos.add(info);
										}else{
											newInfos.add(info);
										}
									}
									newInfos.addAll(selectedInfos);
								}else if(!selectedInfos.contains(info)){
									newInfos.add(info);
								}else{
									isDown2Up = false;
								}
							}
						}
						// Dropping on the panel itself matches no element, so the block goes to
						// the end.
						if(DATAPANEL.equals(target)){
							newInfos.addAll(selectedInfos);
						}
						this.refreshData(newInfos);
					}
				}
			}
		}
	}

	/**
	 * Walks the tick boxes in panel order and maps each one back to its text field by rebuilding
	 * the text sign from field number and type. With isSelect false every field is returned;
	 * otherwise only boxes whose value is Boolean true are returned. Boxes without a map entry or
	 * a matching text field are skipped.
	 */
	public List<RowColFieldInfo> getRowColFieldInfos(Area area,boolean isSelect){
		List<RowColFieldInfo> selInfos = new ArrayList<>(16);
		fieldInfoMap = getRowColFieldInfoMap();
		IPageCache pageCache = getPageCache();
		area.getElementListList().forEach(e->{
			if(e instanceof CheckBox){
				e.getValue(pageCache);
				Object value;
				if(!isSelect||((value=e.getValue(pageCache)) instanceof Boolean&&(Boolean)value)){
					RowColFieldInfo fieldInfo = fieldInfoMap.get(e.getSign());
					if(fieldInfo!=null){
						RowColFieldInfo info =fieldInfoMap.get(RowColFieldInfo.buildInfoSign(fieldInfo.getFieldNum(),fieldInfo.getType(),false));
						if(info!=null){
							selInfos.add(info);
						}
					}
				}
			}
		});
		return selInfos;
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch (key){
			case BTNOK:
				handleBtnOK();
				break;
			case BTNCANCEL:
				handleBtnCancel();
				break;
			default:
		}
	}
	/**
	 * Collects every field in the current panel order and returns it serialized to the parent,
	 * unless a "data_provider" parameter was passed. The form closes in every case, including when
	 * no page is found.
	 */
	public void handleBtnOK(){
		Page page =getPage(this.getView());
		if(page!=null){
			Optional<Area> optional = page.getAreaList().stream().findAny();
			if(optional.isPresent()){
				Area area= optional.get();
				List<RowColFieldInfo> rowColFieldInfos = getRowColFieldInfos(area,false);
				if(!isTemplate( )){
					this.getView().returnDataToParent(toByteSerialized(rowColFieldInfos));
				}
			}
		}
		this.getView().close();
	}
	public void handleBtnCancel(){
		this.getView().close();
	}
	public boolean isTemplate(){
		return getFormCustomParam("data_provider")!=null;
	}

	public List<RowColFieldInfo> getInputRowColFieldInfos() {
		List<RowColFieldInfo> rowColFieldInfoList = new ArrayList<>(16);
		Object param =getFormCustomParam("data_parameter");
		if(param instanceof String){
			rowColFieldInfoList.addAll((Collection<? extends RowColFieldInfo>) deSerializedBytes((String) param));
		}
		return rowColFieldInfoList;
	}
	/**
	 * When the field is empty it is filled from the page cache, so an instance that has not built
	 * the map itself still sees the one stored by the last refreshData. If nothing is cached, an
	 * empty map is returned.
	 */
	public Map<String,RowColFieldInfo> getRowColFieldInfoMap(){
		if(fieldInfoMap==null){
			fieldInfoMap=new HashMap<>(16);
			String s = getPageCache().get(CUR_DATA);
			if (s!=null) {
				fieldInfoMap=(Map<String,RowColFieldInfo>) deSerializedBytes(s);
			}
		}
		return fieldInfoMap;
	}
	/**
	 * A null map is ignored, leaving both the field and the cache unchanged.
	 */
	public void cacheRowColFieldInfoMap(Map<String,RowColFieldInfo> map){
		if(map!=null){
			this.fieldInfoMap =map;
			getPageCache().put(CUR_DATA,toByteSerialized(map));
		}
	}
}
