/*
 * Maintains the right-hand grid "entryentity" of a tree picker form, which lists the nodes picked
 * so far. A "nodeSync" message adds a row when a tree node is checked and removes its rows when it
 * is unchecked. Rows removed here, one by one or all at once, are reported back as a
 * "delRowSyncNode" message carrying their ids. Buttons move rows, step through rows that match the
 * search text using a cursor kept in the page cache, and return the grid rows to the parent view
 * before closing. The picker context is read from the view once and reused for the single/multi
 * check and for row building.
 */
package kd.epm.emr.formplugin.template.f7;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EntryEntityUtils;

public class CommonRightF7Plugin extends AbstractFormPlugin implements
			SearchEnterListener, RowClickEventListener, HyperLinkClickListener, EntryGridBindDataListener, IPluginProviderService, IConsumerService {

	/**
	 * Picker context, loaded on first use by getCtx and reused for the life of this plugin
	 * instance.
	 */
	private TplTreeF7Context context;

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("btn_sure");
		this.addClickListeners("listup", "listdown", "btn_moveup", "btn_movedown", "btn_remove", "btn_clearselected");

		Search search = getControl("searchlist");
		if (search != null) {
			search.addEnterListener(this);
		}

		EntryGrid entryGrid = getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addRowClickListener(this);
			entryGrid.addHyperClickListener(this);
			entryGrid.addDataBindListener(this);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();

		// Dispatches on the clicked control's key; keys not listed here do nothing.
		switch (clickKey) {

			case "listup":   //上箭头
				searchList(false);
				break;

			case "listdown":   //下箭头
				searchList(true);
				break;

			case "btn_moveup":      //向上移动
				EntryEntityUtils.moveEntryEntity(this.getControl("entryentity"), false);
				break;

			case "btn_movedown":   //向下移动
				EntryEntityUtils.moveEntryEntity(this.getControl("entryentity"), true);
				break;

			case "btn_remove":
				click_remove(evt);  //删除
				break;

			case "btn_clearselected":
				clearSelected(evt);   //清空
				break;

			case "btn_sure":
				click_submit(evt);
				break;
		}
	}

	/***
	 * 上下箭头查找名称
	 */
	protected void searchList(boolean isDown) {
		Search search = getControl("searchlist");
		String searchTxt = search.getSearchKey();
		// An empty search key returns at once, without the "not found" tip.
		if (StringUtils.isEmpty(search.getSearchKey())) {
			return;
		}

		DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
		List<Integer> selectRows = new ArrayList<>();
		if (selMembers != null && !selMembers.isEmpty()) {
			int selRowIndex = -1;
			// The cursor is the last matching row index, stored as a string; when it is absent or
			// does not parse, -1 stands for no previous match.
			String _selRowIndex = this.getPageCache().get("CACHE_LIST_ROW_INDEX");
			if (StringUtils.isNotEmpty(_selRowIndex)) {
				try {
					selRowIndex = Integer.parseInt(_selRowIndex);
				} catch (Exception ignors) {

				}
			}

			if (isDown) {
				// Searching down starts one row past the last match, or at row 0; e.g. last match
				// 3 with 10 rows scans rows 4..9, and the search does not wrap when nothing
				// matches.
				int rowIndex = selRowIndex != -1 ? selRowIndex + 1 : 0;
				for (int i = rowIndex, in = selMembers.size(); i < in; i++) {
					DynamicObject selMember = selMembers.get(i);
					if (selMember == null) continue;
					if (CommonRightF7Helper.equalsSearchText(selMember, searchTxt)) {
						this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
						selectRows.add(i);
						break;
					}
				}
			} else {
				// Searching up starts one row above the last match, clamped to the last row
				// because rows may have been removed since the cursor was cached; e.g. cursor 7
				// with 5 rows starts at min(6, 4) = 4, and cursor 0 gives -1 so no rows are
				// scanned.
				int rowIndex = selRowIndex != -1 ? Math.min(selRowIndex - 1, selMembers.size() - 1) : selMembers.size() - 1;
				for (int i = rowIndex; i >= 0; i--) {
					DynamicObject selMember = selMembers.get(i);
					if (selMember == null) continue;
					if (CommonRightF7Helper.equalsSearchText(selMember, searchTxt)) {
						this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
						selectRows.add(i);
						break;
					}
				}
			}


		}

		// Covers both an empty grid and no match in the scanned range; the tip shows for 1000 ms.
		if (selectRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "CommonRightF7Plugin_0", "epm-emr-formplugin"), 1000);
		} else {
			EntryGrid entry = this.getControl("entryentity");
			if (entry != null) {
				int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
				// Selects only the matched row, and the cached cursor makes the next press
				// continue from it.
				entry.selectRows(rows, 0);
			}
		}

	}

	protected TplTreeF7Context getCtx() {
		if (context == null) {
			context = CommonLeftTreeF7Helper.getCtx(this.getView());
		}
		return context;
	}


	@Override
	public EpbsOperationResult receiveMessage(IContext context) {
		// Handles only "nodeSync" messages whose payload is a map; any other message gets an empty
		// result.
		if ("nodeSync".equals(context.getOpKey()) && context.getData() instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) context.getData();
			Boolean check = (Boolean) data.get("check");
			TreeNode checkNode = (TreeNode) data.get("checkNode");
			DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			if (check) {
				// In single-select mode, a check is refused while the grid already holds a row.
				if (!getCtx().isMulti() && !dys.isEmpty()) {
					//不支持多选;
					this.getView().showTipNotification(ResManager.loadKDString("不允许多选，请确认。", "CommonRightF7Plugin_3", "epm-emr-formplugin"), 500);
					return new EpbsOperationResult();
				}
				// A node whose id already has a row is not added again, so repeated checks cannot
				// duplicate rows.
				if (!dys.stream().anyMatch(e -> e.getString("id").equals(checkNode.getId()))) {
					List<TreeNode> nodes = (List<TreeNode>) data.get("checkNodes");
					TreeNode node = null;
					// Adds the matching entry from "checkNodes" rather than "checkNode" itself; if
					// no entry in that list has the id, no row is added.
					for (TreeNode _node : nodes) {
						if (checkNode.getId().equals(_node.getId())) {
							if (!getCtx().isMulti()) {
								//清空旧的
								this.getModel().deleteEntryData("entryentity");
							}
							node = _node;
							break;
						}
					}
					if (node != null) {
						this.addEntryRow(node);
					}

				}
			} else {
				this.removeEntryRow(checkNode);
			}
		}

		return new EpbsOperationResult();
	}

	protected String getEntityNumber(TreeNode node) {
		return node.getData() == null ? null : node.getData().toString();
	}

	protected void addEntryRow(TreeNode node) {
		// When the context supplies a row function, it maps the node to field-to-value pairs
		// written into one new row; a null or empty map adds no row.
		if (getCtx().getAddEntryRow() != null) {
			Map<String, Object> rowData = (Map<String, Object>) getCtx().getAddEntryRow().apply(node);
			if (rowData != null && !rowData.isEmpty()) {
				int rowIndex = this.getModel().createNewEntryRow("entryentity");
				for (Map.Entry<String, Object> kv : rowData.entrySet()) {
					this.getModel().setValue(kv.getKey(), kv.getValue(), rowIndex);
				}
			}
		} else {
			// Otherwise the node's data holds the entity number it came from, which
			// TplTreeBuilder.fillTreeNode sets.
			String entityNumber = this.getEntityNumber(node);

			if (StringUtils.isNotEmpty(entityNumber)) {
				int rowIndex = this.getModel().createNewEntryRow("entryentity");
				Set<String> fields = Sets.newHashSet("id", "name", "number");
				// Rows from the template entity copy every grid field except "extfield", "seq" and
				// the "_id" reference columns; rows from other entities copy only id, name and
				// number.
				if (getCtx().getTplEntityNumber().equals(entityNumber)) {
					fields = ((EntryProp) this.getModel().getProperty("entryentity")).getDynamicCollectionItemPropertyType().getProperties().stream()
							.map(e -> e.getName()).filter(e -> !e.equals("extfield") && !e.endsWith("_id") && !e.equals("seq"))
							.collect(Collectors.toSet());
				}
				QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(node.getId()));
				DynamicObject dy = QueryServiceHelper.queryOne(entityNumber, String.join(",", fields), qFilter.toArray());
				if (dy != null) {
					for (String field : fields) {
						this.getModel().setValue(field, dy.get(field), rowIndex);
					}
					// "extfield" records which entity the row came from.
					this.getModel().setValue("extfield", entityNumber, rowIndex);
				}
			}
		}

	}

	protected void removeEntryRow(TreeNode node) {
		DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
		List<Integer> list = new ArrayList<>(10);
		// Collects every row with the node's id, then deletes them in one call so the indices stay
		// valid while deleting.
		for (int i = 0; i < dys.size(); i++) {
			if (dys.get(i).getString("id").equals(node.getId())) {
				list.add(i);
			}
		}

		if (!list.isEmpty()) {
			this.getModel().deleteEntryRows("entryentity", list.stream().mapToInt(x -> x).toArray());
		}

	}

	protected void click_remove(EventObject evt) {

		Optional<int[]> optional = EntryEntityUtils.getSelectRowsWithValidate(this.getControl("entryentity"));
		if (optional.isPresent()) {
			// Ids are read before deleting, because the rows can no longer be looked up
			// afterwards.
			List<String> unCheckedIds = new ArrayList<>(optional.get().length);
			for (int row : optional.get()) {
				DynamicObject member = this.getModel().getEntryRowEntity("entryentity", row);
				if (member != null) {
					unCheckedIds.add(member.getString("id"));
				}
			}

			this.getModel().deleteEntryRows("entryentity", optional.get());
			// Sent to this form's id so the tree side can uncheck the removed nodes.
			this.sendMessage(this.getView().getFormShowParameter().getFormId(), new EpbsContext("delRowSyncNode", unCheckedIds));
		}
	}

	/**
	 * 清空
	 */
	protected void clearSelected(EventObject evt) {
		// Ids are gathered before the grid is cleared, so the tree can uncheck every node that had
		// a row.
		List<String> ids = this.getModel().getEntryEntity("entryentity").stream().map(e -> e.getString("id")).collect(Collectors.toList());
		this.getModel().deleteEntryData("entryentity");
		this.sendMessage(this.getView().getFormShowParameter().getFormId(), new EpbsContext("delRowSyncNode", ids));
	}

	protected void click_submit(EventObject evt) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// An empty grid returns nothing to the parent, but the view closes in either case.
		if (!entryEntity.isEmpty()) {
			this.getView().returnDataToParent(entryEntity);
		}
		this.getView().close();
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {

	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {

	}

	@Override
	public void search(SearchEnterEvent evt) {

	}

	@Override
	public CommandParam createCommandParam(String targetFormId, IContext context) {
		// Keeps the default command parameters and blanks only the sender.
		CommandParam commandParam = IPluginProviderService.super.createCommandParam(targetFormId, context);
		commandParam.setSender("");
		return commandParam;
	}
}
