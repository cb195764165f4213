/*
 * Drives the left-hand tree panel of an adjustment page, which holds an organisation tree and a
 * report-template tree on a tab control. Each tree is built from the deserialized adjust parameter
 * and the chosen report scheme, and is cached in the page cache so that search can walk it later.
 * Node clicks, selections, scheme changes and dimension-member choices are stored under page-cache
 * keys and forwarded as command messages named after the method that sent them, with this form's
 * id as the sender. The org tree and the template tree are rebuilt whenever their display type or,
 * for templates, the report scheme changes.
 */
package kd.epm.emr.formplugin.adjust.bottom;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustTreeStructHelper;
import kd.epm.emr.business.adjust.model.param.AdjustParam;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.TreeQueryHelper;
import kd.epm.emr.business.template.tree.TplTreeF7PermContext;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;

/**
 * 左侧树控制类，包括树结构的加载和树节点选定
 */
public class EmrAdjustTreeBottomPlugin extends AbstractEmrBaseFormPlugin implements TreeNodeClickListener, IAdjustTreePage, TabSelectListener,
        BeforeF7SelectListener
    {

		@Override
		public void afterCreateNewData(EventObject e)
		{
			// Entered from the link-mapping config page, only the template tree is built and the
			// org tree and report-dimension text are hidden; otherwise only the org tree is built
			// here. The template tree then waits for a report scheme to be chosen.
			super.afterCreateNewData(e);
			if (isFromLinkPage()) {
				getView().setVisible(false, "myorg_tree", "reportdimtext");
				buildTemplateLeftTree();
			} else {
				buildOrgLeftTree();
			}
			activeTreeTab("myreport_tree");
		}
        
        private boolean isFromLinkPage() {
			// Reads the source page from the adjust parameter, so each call deserializes that
			// parameter again.
			return "emr_linkmappingconfig".equals(getAdjustParam().getSourceFormPage());
		}

		@Override
        public void registerListener(EventObject e) {
            super.registerListener(e);
            
            // Lets beforeF7Select narrow the report-scheme lookup before its selection list opens.
            this.addF7SelectListener(this, "rptscheme");

            ((TreeView) this.getControl("treeview_entity")).addTreeNodeClickListener(this);
            ((TreeView) this.getControl("treeview_template")).addTreeNodeClickListener(this);
            ((Tab)this.getControl("tabap")).addItemClickListener(this);
            ((Tab)this.getControl("tabap")).addTabSelectListener(this);
            
            ((Search)this.getControl("entitysearchap")).addEnterListener(evt -> searchTree("entitysearchap", "searchnext_all"));
            ((Search)this.getControl("entitysearchap1")).addEnterListener(evt -> searchTree("entitysearchap1", "searchnext_all"));
            // "reportdimtext" is registered here too, so a click on that field opens the
            // dimension-member picker through click().
            this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1", "reportdimtext");
        }
        
        private void searchTree(String searchBoxSign, String clickKey) {
        	// Enter in either search box passes "searchnext_all", which counts as a forward search
        	// because it starts with "searchnext".
        	boolean isNext = clickKey.startsWith("searchnext");
        	// Only "entitysearchap1" targets the org tree; "entitysearchap" and the buttons
        	// without the suffix search the template tree.
        	boolean isEntity = "entitysearchap1".equals(searchBoxSign);
            Search search = ((Search) this.getControl(searchBoxSign));

            if (search == null || StringUtils.isEmpty(search.getSearchKey()))
                return;

            // Searches the tree copy cached at build time, not the live control, so a tree must
            // have been built and cached before a search can find anything.
            TreeNode root = F7TreeUtils.getCacheTreeNodeData(getPageCache(), isEntity ? "treeview_entity" : "treeview_template");
            TreeQueryHelper treeQueryHelper = new TreeQueryHelper(root);
            String focusedId = getPageCache().get(isEntity ? "entityActiveId" : "tmplActiveId");

            // Step buttons continue from the last selected node; the Enter path ("searchnext_all")
            // always restarts from the root, so pressing Enter again finds the same first match.
            if(StringUtils.isNotBlank(focusedId) && !"searchnext_all".equals(clickKey)){
            	TreeNode currNode = root.getTreeNode(focusedId);
            	treeQueryHelper.setCurrentNode(currNode);
            }else{
            	treeQueryHelper.setCurrentNode(root);
            }
            TreeNode treeNode = isNext ? treeQueryHelper.querySubtree(search.getSearchKey()) : treeQueryHelper.queryUpwards(search.getSearchKey());

            if (treeNode != null) {
            	TreeView treeView = ((TreeView) this.getControl(isEntity ? "treeview_entity" : "treeview_template"));
                treeView.focusNode(treeNode);

                treeView.expand(treeNode.getId());
                // Firing a node click makes treeNodeClick run, so a search hit is dispatched to
                // other listeners just like a user click.
                treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                if(isEntity) {
                	setSelectOrgId(treeNode.getId());
                }else {
                	setSelectTmpId(treeNode.getId());
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("\u672a\u641c\u7d22\u5230\u5176\u5b83\u66f4\u591a\u76f8\u5173\u6570\u636e\u3002", "EmrAdjustTreeBottomPlugin_1", "epm-emr-formplugin", new Object[0]));
            }
        }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    	 String key = ((BasedataEdit)evt.getSource()).getKey();
        //编报方案的范围：当前模型下，非禁用，有读写权限
        if ("rptscheme".equals(key)) {
            QFilter filter = new QFilter("model", QCP.equals , getModelId()); //所属模型范围：当前模型下
            filter.and(new QFilter("status", "!=", "2")); //非禁用
            // Schemes may belong either to the adjust page's business model or to that model's
            // domain, so both ids go into the IN list.
            filter.and(new QFilter("bizmodelid", QCP.in, Arrays.asList(getAdjustParam().getBizModelId(), getModelCache().getBizModelById(getAdjustParam().getBizModelId()).getBizModelDomainId())));

            // A null result leaves the id condition off, so only model, status, business-model and
            // entity-dimension limits apply.
            Collection<Long> allBizRecords = ReportPermTreeHelper.getSchemesWithPerm(getModelId(), DataPermTypeEnum.READ_WRITE, null);
            if (allBizRecords != null) {
                filter.and("id", QCP.in, allBizRecords);
            }
            if(!isFromLinkPage()) {	//非关联取数页面时，按主体维度过滤
            	// The link-mapping page may pick schemes without the entity dimension; everywhere
            	// else the scheme must list the page's entity dimension among its dimension
            	// entries.
            	filter.and("dims_entryentity.dim", QCP.equals, getAdjustParam().getEntityDimId());
            }
            evt.addCustomQFilter(filter);
        }
    }
    
    public AdjustParam getAdjustParam(){
        // The adjust parameter arrives as a serialized string in the form's custom parameters and
        // is deserialized fresh on every call; an empty value stops the operation with a business
        // exception.
        String adjustParamSer = (String) this.getFormCustomParam("adjustParam");
        if (StringUtils.isEmpty(adjustParamSer)) {
            throw new KDBizException("adjustParam is empty");
        } else {
            return (AdjustParam) ObjectSerialUtil.deSerializedBytes(adjustParamSer);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "searchbefore":
            case "searchnext":
    			// Buttons without a suffix drive the template-tree search box and buttons ending
    			// in "1" drive the org-tree search box, matching searchTree's choice of tree.
    			searchTree("entitysearchap", key);
    			break;
            case "searchbefore1":
            case "searchnext1":
    			searchTree("entitysearchap1", key);
    			break;
            case "reportdimtext":
                openReportDimMemberSelectPage();
            default:
                super.click(evt);
        }
    }
    
    private void openReportDimMemberSelectPage() {
        Long rptschemeId = LongUtil.toLong(this.getModel().getValue("rptscheme_id")); //编报方案
        // A report scheme is required first, because the picker lists members for that scheme;
        // with no scheme only a tip is shown.
        if (rptschemeId == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7f16\u62a5\u65b9\u6848\u3002","EmrAdjustTreeBottomPlugin_2","epm-emr-formplugin",new Object[0]));
            return ;
        }
    	FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption((String) ResManager.loadKDString("\u62a5\u8868\u8bb0\u5f55","EmrAdjustTreeBottomPlugin_3","epm-emr-formplugin",new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("emr_adjusttree_reportdim");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("bizModelId", getAdjustParam().getBizModelId() );
        formShowParameter.setCustomParam("rptSchemeId", rptschemeId);
        // Passes the previously chosen members, held in the page cache in serialized form, so the
        // picker can preselect them.
        formShowParameter.setCustomParam("reportSchemeDimMember", getPageCache().get("reportSchemeDimMember"));
        // The action id must match the one checked in closedCallBack for the picked members to be
        // applied.
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimmemberselect_closecallback");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt){
        if (evt.getSource() instanceof TreeView) {
           // Routes by control key: the org tree goes to orgTreeNodeClick, any other tree view
           // (here the template tree) to templateTreeNodeClick.
           if("treeview_entity".equals(((TreeView) evt.getSource()).getKey())) {
               orgTreeNodeClick(evt);
           } else {
               templateTreeNodeClick(evt);
           }
        }
    }
    @Override
    public void templateTreeNodeFocus(Long templateId){
		if(templateId!=null) {
			TreeNode treeNode = F7TreeUtils.getCacheTreeNodeData(getPageCache(), "treeview_template");
			if (treeNode != null){
				TreeNode focusNode = treeNode.getTreeNode(templateId.toString());
				if(focusNode != null){
					((TreeView) this.getControl("treeview_template")).focusNode(focusNode);
					getPageCache().put("tmplActiveId", focusNode.getId());
				}
			}
		}
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        
        if ("dimmemberselect_closecallback".equals(actionId) && e.getReturnData() != null){
        	@SuppressWarnings("unchecked")
			Pair<String, HashMap<String, Long>> returnData = (Pair<String, HashMap<String, Long>>) e.getReturnData();
        	getModel().setValue("reportdimtext", returnData.p1);
            setRptSchemeDimMember(returnData.p2);
        }
        
    }
    
    @Override
    public void templateTreeNodeClick(TreeNodeEvent e){
        // The click event is forwarded to the other listening pages first, and the selected node
        // id is cached and broadcast afterwards.
        CommandParam com = new CommandParam(getSender(), null , "templateTreeNodeClick" , new Object[]{e});
        com.setReFlect(true);
        disPatchMsg(getView(), com);
        setSelectTmpId((String)e.getNodeId());
    }
    @Override
    public void orgTreeNodeClick(TreeNodeEvent e){
    	// Same order as for template clicks: forward the event, then cache and broadcast the org
    	// node id.
    	CommandParam com = new CommandParam(getSender(), null ,"orgTreeNodeClick" ,new Object[]{e});
        com.setReFlect(true);
        disPatchMsg(getView(), com);
        setSelectOrgId((String)e.getNodeId());
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Changing a display type (for example number plus name) rebuilds the matching tree so
        // node labels follow the new setting.
        if("showorgtype".equals(key)) {
            buildOrgLeftTree();
        } else if("showtmpltype".equals(key)) {
            buildTemplateLeftTree();
        } else if("rptscheme".equals(key)) {
            // The scheme id is read from the model again, so an empty scheme reaches
            // setRptSchemeId as "0", which leaves the template tree empty.
            setRptSchemeId(LongUtil.toLong(this.getModel().getValue("rptscheme_id")).toString());
        } else if("reportdimtext".equals(key)) {
        	ChangeData changeData[] = e.getChangeSet(); //新旧值
            Object newValue = changeData[0].getNewValue(); //变更后的值
            // Only a cleared text resets the selection; an empty map with initial capacity 8
            // replaces the chosen members, while non-empty text changes are left to
            // closedCallBack.
            if(newValue == null || "".equals(newValue)) {
            	setRptSchemeDimMember(new HashMap<String, Long>(8));
            }
        }
        else{
            super.propertyChanged(e);
        }
    }
    @Override
    public void setRptSchemeId(String rptSchemeId){
		// The tree is rebuilt before the id is cached, because the build reads the scheme from the
		// model field rather than from this argument.
		buildTemplateLeftTree();

        this.getPageCache().put("rptSchemeId", rptSchemeId);
        CommandParam com = new CommandParam(getSender(), null , "setRptSchemeId" , new Object[]{rptSchemeId});
        com.setReFlect(true);
        sendMsg(getView(), com);
    }
    
    @Override
    public void setRptSchemeDimMember(HashMap<String, Long> dimMembers){
        // Cached in serialized form so openReportDimMemberSelectPage can hand the same value back
        // to the picker.
        this.getPageCache().put("reportSchemeDimMember", ObjectSerialUtil.toByteSerialized(dimMembers));
        CommandParam com = new CommandParam(getSender(), null , "setRptSchemeDimMember" , new Object[]{dimMembers});
        com.setReFlect(true);
        sendMsg(getView(), com);
    }

    private void buildOrgLeftTree(){
        TreeView treeView = (TreeView)this.getControl("treeview_entity");
        // Clears the tree first; if the built root has an empty id, the tree simply stays empty
        // and nothing is cached.
        treeView.deleteAllNodes();

        EpbsMemberCache epbsMemberCache =EpbsMemberCacheHelper.get(getAdjustParam().getModelId(),getAdjustParam().getEntityDimId());
        MemberBean belongSubject = epbsMemberCache.getMember(getAdjustParam().getBelongOrgId());
        BizModelBean bizModelBean = EmrModelCacheHelper.get(getAdjustParam().getModelId()).getBizModelById(getAdjustParam().getBizModelId());
        // The root comes from the belonging organisation in that member's view, filtered by model,
        // business-model domain, entity dimension, scene, fiscal year and period.
        TreeNode rootNode = AdjustTreeStructHelper.initMainEntity(getModelId(), getAdjustParam().getEntityDimId(),
        		belongSubject.getViewId(), getAdjustParam().getBelongOrgId(), getShowTypeEnum("treeview_entity"), true,
                new FilterOrgStructParam(getAdjustParam().getModelId(), bizModelBean.getBizModelDomainId(),
                getAdjustParam().getEntityDimId() , getAdjustParam().getSceneId(),
                getAdjustParam().getFyId() ,getAdjustParam().getPeriodId()));
		TreeNode selectNode = null;
        if(StringUtils.isNotEmpty(rootNode.getId())){
			DimensionBean processDim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getAdjustParam().getBizModelId(), DimTypeEnum.Process);
			//判断当前流程成员是否关联流程，关联时展示下级主体，否则只展示当前主体
			if(processDim != null && AdjustMainDimProvider.isRelaProcess(
					EpbsMemberCacheHelper.get(getAdjustParam().getModelId(), processDim.getId()).getMember(getAdjustParam().getProcessId()))) {
				// When the process member is linked to a process, the root is hidden and the first
				// child is selected, so the user works on subordinate organisations.
				treeView.setRootVisible(false);
                if(rootNode.getChildren() != null && ! rootNode.getChildren().isEmpty()){
            		selectNode = rootNode.getChildren().get(0);
                }
			} else {
				if(rootNode.getChildren() != null){
					// Without a linked process, or with no process dimension at all, the children
					// are dropped and the root becomes a leaf, so only the belonging organisation
					// can be chosen.
					rootNode.getChildren().clear();
				}
				rootNode.setLeaf(true);
				selectNode = rootNode;
			}

            treeView.addNode(rootNode);
            treeView.expand(rootNode.getId());
            if(selectNode != null) {
            	treeView.focusNode(selectNode);
                treeView.expand(selectNode.getId());
                // Simulates a click so the initial selection is dispatched like a user click, then
                // caches it.
                treeView.treeNodeClick(selectNode.getParentid(), selectNode.getId());
                setSelectOrgId(selectNode.getId());
            }

            // Caches the pruned tree, so searches only match the nodes actually shown.
            F7TreeUtils.cacheTreeNodeData(getPageCache(), "treeview_entity", rootNode);
        }
    }

    private void buildTemplateLeftTree(){
        TreeView treeView = (TreeView)this.getControl("treeview_template");
        treeView.deleteAllNodes();

        //给到报表方案的信息，获取报表方案的编报范围的模板信息
        Long rptId = LongUtil.toLong(this.getModel().getValue("rptscheme_id"));
        // With no scheme chosen the template tree stays empty and the previous cached copy is not
        // replaced.
        if(rptId==0){
            return;
        }
        List<Long> templateGroupsIds = ReportSchemeProvider.getSchemeTemplateGroups(rptId);

        //要查询的模板ID
        QFilter filter = new QFilter("model", QCP.equals , getModelId());
        filter.and(new QFilter("group", QCP.in , templateGroupsIds));

        DynamicObjectCollection col = QueryServiceHelper.query("emr_templateentity", "id", filter.toArray());
        // Collects the ids of templates in the scheme's template groups; they bound the template
        // leaves shown in the tree.
        Set<Long> templateIds = (Set<Long>) col.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        //模板ID转为对应目录的范围
        Set<String> catalogNums = new HashSet<>(16);
        // Each catalog long number is split on "."; for example "A.B.C" adds A, B and C, so every
        // ancestor catalog of a template is kept. A template with no catalog adds "root".
        QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.longnumber", filter.toArray()).forEach(e ->{
            if(e.getString("templatecatalog.longnumber") == null ){
                catalogNums.add("root");
            } else {
                for ( String number : e.getString("templatecatalog.longnumber").split("\\.") ) {
                    catalogNums.add(number);
                }
            }
        });
        
        QFilter qFilter = new QFilter("model", QCP.equals , getModelId())
        					.and("number", QCP.in , catalogNums);
        QFilter entityQfilter = new QFilter("model", QCP.equals, getModelId())
						.and("id", QCP.in, templateIds);

        //构造模板树
        TplTreeF7PermContext tplTreeContext= new TplTreeF7PermContext("emr_templatecatalog");
        tplTreeContext.setPermCxt(getModelId(),"tplentity");
        tplTreeContext.setOrderby("sequence");
        tplTreeContext.setTplEntityNumber("emr_templateentity");
        tplTreeContext.setqFilters(qFilter.toArray());
        tplTreeContext.setEntityQfilter(entityQfilter);
        tplTreeContext.setQBillFilters(entityQfilter);
        tplTreeContext.setShowTypeEnum(getShowTypeEnum("treeview_template"));
        // Builds the catalog tree with read-write permission, showing catalogs whose number is in
        // catalogNums and templates whose id is in templateIds.
        AbstractTreeBuilder treeBuilder = ReportPermTreeHelper.buildTree(treeView, getModelId(), "",
                "emr_templatecatalog", "emr_templateentity", false, DataPermTypeEnum.READ_WRITE,
                tplTreeContext, (String)EmrCatalogTypeEnum.TEMPLATECATALOG.getName());
        // A new focus is chosen only when the rebuilt tree state already reports a focus node.
        if(treeView.getTreeState()!=null && treeView.getTreeState().getFocusNode()!=null){
            //给回焦点
            String  cache = getSelectTmpId();
            TreeNode node =  treeBuilder.getRoot();
            if(StringUtils.isNotBlank(cache)){
                // Restores the last selected template when it still exists in the rebuilt tree; if
                // it has left the scheme, focus is not restored.
                TreeNode cacheNode = EmrEditReportHelper.getTreeNode(node,cache);
                if(cacheNode!=null){
                    treeView.focusNode(cacheNode);
                    setSelectTmpId(cache);
                    treeView.expand(cache);
                }
            }else{
                TreeNode rootNode = treeBuilder.getRoot();
                if(rootNode.getChildren() != null && ! rootNode.getChildren().isEmpty()){
            		// Without an earlier selection the first child of the root is expanded but not
            		// focused or selected.
            		TreeNode focusNode = rootNode.getChildren().get(0);
                    treeView.expand(focusNode.getId());
                }
            }
        }
        treeView.setRootVisible(true);
        // Caches the built tree for searchTree and templateTreeNodeFocus.
        F7TreeUtils.cacheTreeNodeData(getPageCache(), "treeview_template", treeBuilder.getRoot());
    }

    private ShowTypeEnum getShowTypeEnum(String tabSign) {
        // Falls back to number-plus-name when the display-type field is empty; the org tree reads
        // "showorgtype" and any other key reads "showtmpltype".
        ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
        Object showType = this.getModel().getValue("treeview_entity".equals(tabSign) ? "showorgtype" : "showtmpltype");
        if(showType!= null) {
            showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
        }
        return showTypeEnum;
    }

    @Override
    public void setSelectTmpId(String selectTmpId) {
        // The cache key is shared with searchTree, which continues from this node on the next step
        // search.
        this.getPageCache().put("tmplActiveId", selectTmpId);
        CommandParam com = new CommandParam(getSender(), null , "setSelectTmpId" , new Object[]{selectTmpId});
        com.setReFlect(true);
        sendMsg(getView(), com);
    }

    @Override
    public void setSelectOrgId(String selectOrgId) {
        // Stored under the key searchTree reads as the starting point for org-tree step searches.
        this.getPageCache().put("entityActiveId", selectOrgId);
        CommandParam com = new CommandParam(getSender(), null , "setSelectOrgId" , new Object[]{selectOrgId});
        com.setReFlect(true);
        sendMsg(getView(), com);
    }

    @Override
    public String getSelectTmpId() {
        return this.getPageCache().get("tmplActiveId");
    }

    @Override
    public String getSelectOrgId() {
        return this.getPageCache().get("entityActiveId");
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        setActiveTreeTab(e.getTabKey());
    }

    @Override
    public String getActiveTreeTabKey() {
        String tabKey = this.getPageCache().get("tabSelected");
        // With no recorded tab, the org tree tab is reported as active.
        return StringUtils.isEmpty(tabKey) ? "myorg_tree" : tabKey;
    }

    @Override
    public void activeTreeTab(String tabKey) {
        ((Tab)this.getControl("tabap")).activeTab("myreport_tree");
        setActiveTreeTab(tabKey);
    }

    private void setActiveTreeTab(String tabKey) {
        this.getPageCache().put("tabSelected", tabKey);
    }

	@Override
	public String getSender() {
		// The form id of this view is used as the sender on every command message this page emits.
		return this.getView().getFormShowParameter().getFormId();
	}
}
