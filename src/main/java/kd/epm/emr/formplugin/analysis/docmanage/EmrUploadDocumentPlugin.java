/*
 * Backs two dialogs with one form plugin. When the view's entity is emr_docmodel, confirm creates
 * or renames a folder record. When it is emr_doc_uploads, confirm turns the attachment panel's
 * files, or a single hyperlink, into document records of emr_docmodel. Both paths read catalogid,
 * KEY_MODEL_ID and actionname from the form's custom parameters, place new rows under the catalog
 * through relateToParent, stamp creator and times, save, write an operation log, return data to
 * the parent and close. On the upload form, entity, year and period members are picked through a
 * member F7, and a recipient picker caches users and groups in the page cache so sendMsg can
 * notify them after saving.
 */
package kd.epm.emr.formplugin.analysis.docmanage;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.analysis.DocumentType;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.bd.model.UserDistributeServiceHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Listens to F7 opening on its own dimension fields so it can replace the default base-data list
 * with the model's member selector.
 */
public class EmrUploadDocumentPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Value of the actionname custom parameter that marks a new folder; any other value, null
     * included, is handled as editing the folder whose id is catalogid.
     */
    private static final String ADD_NEW = "addnew";
    private static final String CATALOG_ID = "catalogid";
    /**
     * Control key of the attachment panel, spelled as on the form; propertyChanged uses the same
     * literal when enabling or disabling it.
     */
    private static final String ATTACHMENT_PANEL = "attchment";
    /**
     * Entity that holds folders and documents alike; its type column tells them apart, set by the
     * assem methods to 1 for folders, 0 for files and 2 for hyperlinks.
     */
    private static final String DOC_ADD = "emr_docmodel";
    /**
     * Entity id of the upload dialog; only this form has the dimension fields that get F7
     * listeners.
     */
    private static final String DOC_UPLOAD = "emr_doc_uploads";
    /**
     * Dimension fields of the upload form, used to register F7 listeners, to build duplicate
     * filters and to copy member ids onto each new document. It is a HashSet, so iteration order
     * is not fixed.
     */
    private static final Set<String> DIM_KEY = Sets.newHashSet("entity","year", "period");
    /**
     * Dimensions whose F7 allows only leaf members; entity may also take non-leaf nodes.
     */
    private static final Set<String> DIM_KEY_NO_ENTITY = Sets.newHashSet("year",  "period");


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Click listeners are added for every form using this plugin, before the entity check, so
        // the folder dialog still reacts to confirm and cancel.
        this.addClickListeners("confirm", "cancel", "cover", "user");
        String entityId = ((IFormView) event.getSource()).getEntityId();
        // The folder form has no dimension fields, so returning here avoids looking up controls it
        // does not have.
        if (!DOC_UPLOAD.equals(entityId)) {
            return;
        }
        for (String dimKey : DIM_KEY) {
            BasedataEdit dimBaseData = this.getControl(dimKey);
            dimBaseData.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        // Only a click opening is intercepted; other triggers fall through to the platform's
        // default selection.
        if (DIM_KEY.contains(f7Key) && "click".equals(event.getSourceMethod())) {
            // Cancelling suppresses the default base-data list. The member F7 opened below
            // replaces it, and its result comes back to closedCallBack with the field key as
            // action id.
            event.setCancel(true);
            // Maps the field key to the dimension number the member F7 expects; the mapping itself
            // lives in DocumentUtils.
            String dimNum = DocumentUtils.dimKeyToDimNum.get(f7Key);

            MemberF7Parameter f7Param = new EmrMemberF7Parameter( getModelId(), dimNum);
            f7Param.setOrderBy("longnumber");
            f7Param.setShowCustomProperty(false);
            f7Param.setEnableView(true);
            f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
            f7Param.setMultiSelect(false);
            if (DIM_KEY_NO_ENTITY.contains(f7Key)) {
                f7Param.setOnlySelLeaf(true);
            }
            // Pre-selects the member now in the field, or passes 0 when the field is empty.
            f7Param.setSelectId(getSelectDimMemberId(f7Key));
            f7Param.setVerifyPermission(true);
            NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
        }
    }


    /**
     * Returns the id of the member held in the given field, or 0 when none is set, so callers can
     * test with LongUtil.isvalidLong instead of checking for null.
     */
    private Long getSelectDimMemberId(String f7Key) {
        DynamicObject member = (DynamicObject) getModel().getValue(f7Key);
        if (Objects.isNull(member)) {
            return 0L;
        }
        return member.getLong("id");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // Edit mode first loads the folder's name and description, then year, period and entity
        // passed by the caller are copied into the fields.
        super.afterCreateNewData(event);
        assemModel();
        initModel();
        // Type 0 starts the upload form in file mode. The hyperlink and user controls stay hidden
        // until propertyChanged reacts to a change of type or sendmsg.
        getModel().setValue("type", "0");
        this.getView().setVisible(false, new String[]{"hyperlink"});
        this.getView().setVisible(false, new String[]{"user"});
    }

    /**
     * Only non-null parameters are copied, so a caller that omits a dimension leaves that field
     * empty.
     */
    private void initModel() {
        Object yearValue = getFormCustomParam("year");
        if (yearValue != null) {
            getModel().setValue("year", yearValue);
        }
        Object periodValue = getFormCustomParam("period");
        if (periodValue != null) {
            getModel().setValue("period", periodValue);
        }
        Object entityValue = getFormCustomParam("entity");
        if (entityValue != null) {
            getModel().setValue("entity", entityValue);
        }
    }

    private QFilter getIdQfilter(long id) {
        return new QFilter("id", "=", id);
    }


    /**
     * 判断是新增还是编辑,从而显示不同的名称。
     */
    private void assemModel() {
        // In edit mode catalogid must be present and numeric, or parseLong throws. The query
        // result is used without a null check, so the folder row must exist.
        String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
        //判斷是新增，还是编辑。
        if (!ADD_NEW.equals(actionName)) {
            //获取传入的catalogid
            long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("catalogid"));
            //查询选中的文件夹
            DynamicObject catalog = QueryServiceHelper.queryOne(
                    "emr_docmodel", "name,description", new QFilter[]{getIdQfilter(catalogid)});
            getModel().setValue("name", catalog.getString("name"));
            getModel().setValue("description",catalog.getString("description"));
            // Puts the folder id on the form's data entity so the form refers to the edited row.
            getModel().getDataEntity().set("id", getView().getFormShowParameter().getCustomParam("catalogid"));
        }
    }

    /**
     * 属性变化时控制用户、附件和超链接控件的状态
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String name = event.getProperty().getName();

        //清除控件时清空缓存
        if("user".equals(name)){
            // An empty user field drops the cached picker selection, so the picker reopens with
            // nothing selected.
            Object user = getModel().getValue("user");
            if(user == null || StringUtils.isEmpty(user.toString())){
                getView().getPageCache().remove("users");
            }
        }

        //发送消息时展示用户选择
        if("sendmsg".equals(name)){
            // Takes the new value from the first change-set entry; the user field is visible only
            // while sendmsg is true.
            Boolean send = (Boolean)event.getChangeSet()[0].getNewValue();
            getView().setVisible(send, new String[]{"user"});
        }

        //上传类型选择文件或超链接
        if("type".equals(name)){
            Object type = getModel().getValue("type");
            // Hyperlink type disables the attachment panel and shows the hyperlink field; any
            // other type does the reverse.
            getView().setEnable(!DocumentType.HYPERLINK.getValue().equals(type), new String[]{"attchment"});
            getView().setVisible(DocumentType.HYPERLINK.getValue().equals(type), new String[]{"hyperlink"});
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatch goes by the entity of the view that owns the control, which lets one plugin
        // serve both the folder and the upload dialogs.
        String entityId = ((Control) evt.getSource()).getView().getEntityId();
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            switch (entityId) {
                case DOC_ADD:
                    handleDocAdd();
                    break;
                case DOC_UPLOAD:
                    handleDocUpload();
                    break;
                default:
                    break;
            }
        } else if ("cancel".equals(key)) {
            getView().close();
        } else if ("user".equals(key)) {
            // Opens the emr_docuser picker modally with the cached serialized selection, so
            // earlier choices show again; its result returns through closedCallBack under action
            // id user.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("emr_docuser");
            showParameter.setCustomParam("users",getView().getPageCache().get("users"));

            showParameter.setCloseCallBack(new CloseCallBack(this, "user"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Action id user comes from the recipient picker; every other id is a dimension field key,
        // set when the member F7 was opened.
        String key = closedCallBackEvent.getActionId();
        if("user".equals(key)){
            // p1 maps an entity type to the selected ids and p2 maps the same types to display
            // names, under the keys bos_user and bos_usergroup.
            Pair<Map<String,List<Long>>,Map<String,List<String>>> returnData =
                    (Pair<Map<String,List<Long>>,Map<String,List<String>>>)closedCallBackEvent.getReturnData();
            if(returnData == null){
                return;
            }

            Map<String,List<Long>> type2ids = returnData.p1;
            Map<String,List<String>> type2Names = returnData.p2;
            String boseUser = "";
            String boseGroup = "";
            List<Long> userIds = new ArrayList<>();
            if(type2Names.containsKey("bos_user")){
                boseUser = String.join(";", type2Names.get("bos_user"));
                userIds.addAll(type2ids.get("bos_user"));
            }
            if(type2Names.containsKey("bos_usergroup")){
                boseGroup = String.join(";", type2Names.get("bos_usergroup"));

                // Groups are expanded to their member users so that each of them can get the
                // message. A user picked directly and also through a group appears twice in the
                // list.
                DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupIds( type2ids.get("bos_usergroup"));
                List<Long> ids = users.stream().map(user -> user.getLong("user")).collect(Collectors.toList());
                userIds.addAll(ids);
            }
            // The shown text is the group names and then the user names, each list joined with
            // semicolons.
            getModel().setValue("user",boseGroup+boseUser);
            // users keeps the id map for reopening the picker; userId, userName and groupname are
            // read by sendMsg after the upload.
            getPageCache().put("users", ObjectSerialUtil.toByteSerialized(type2ids));
            getPageCache().put("userId",ObjectSerialUtil.toByteSerialized(userIds));
            getPageCache().put("userName",boseUser);
            getPageCache().put("groupname",boseGroup);
        } else {
            MultiF7Result returnData = (MultiF7Result) closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnData)) {
                return;
            }
            // Converts the picked members into the member ids stored on this form. Only the first
            // one is used, which fits the single-select F7.
            List<EpbsSelectedMember> selectedMemberList = DocumentUtils.transferShareMemberToStoreMember(key, returnData.getSelectedMemberList());
            if (Objects.nonNull(selectedMemberList) && !selectedMemberList.isEmpty()) {
                this.setValue(key, selectedMemberList.get(0).getId());
            }
        }


    }

    private void handleDocAdd() {
        String name = String.valueOf(getModel().getValue("name"));
        if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("文件夹名称不能为空。", "EmrUploadDocumentPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }

        //判断文件夹的名字是否重复
        String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
        // Refuses the reserved root name or a folder name already used in the model; when editing,
        // the folder itself is left out of the search.
        if (checkExist(name,actionName)) {
            this.getView().showTipNotification(ResManager.loadKDString("文件夹名称已存在，不能重复。", "EmrUploadDocumentPlugin_2", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // catalogid is the parent folder when adding and the edited folder itself when editing.
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("catalogid"));
        DynamicObject document;
        String editName = "";
        if (ADD_NEW.equals(actionName)){
            document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
            assemForAdd(document);
            //保存基础信息
            initObject4BaseInfo(document);
        } else {
            //将编辑后的列表更新
            document = BusinessDataServiceHelper.loadSingle(catalogid,DOC_ADD);
            // editName becomes old->new, for example Reports->Finance, and fills the log message.
            editName = document.getString("name");
            document.set("name",getModel().getValue("name"));
            document.set("description",getModel().getValue("description"));
            editName = editName + "->" + getModel().getValue("name");
            // Editing sets only the modify time and modifier; creator and creation time stay as
            // loaded.
            RequestContext tx = RequestContext.get();
            LocalDateTime localDateTime = LocalDateTime.now();
            //当前时区
            ZoneId zone = ZoneId.systemDefault();
            //LocalDateTime -> Instant
            Instant instant = localDateTime.atZone(zone).toInstant();
            //Instant -> Date
            Date createTime = Date.from(instant);
            document.set("modifytime", createTime);
            // A new bos_user object carrying only the id serves as the reference for the modifier.
            DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", tx.getCurrUserId());
            document.set("modifier", user);
        }
        BusinessDataWriter.save(document.getDataEntityType(), new Object[]{document});
        if(document != null){
            IOperationTypeInfo opName;
            MultiLangEnumBridge opDescribe;
            if(ADD_NEW.equals(actionName)){
                opName = OperationTypeEnum.ADD;
                opDescribe = new MultiLangEnumBridge("%s 文件夹创建成功",
                        "EmrUploadDocumentPlugin_3","epm-emr-formplugin",new Object[]{document.getString("name")});
            }else {
                opName = OperationTypeEnum.UPDATE;
                opDescribe = new MultiLangEnumBridge("%s 文件夹编辑成功",
                        "EmrUploadDocumentPlugin_4","epm-emr-formplugin",new Object[]{editName});
            }
            writeLog(opName,opDescribe);
        }
        // The parent view receives the id of the saved folder.
        this.getView().returnDataToParent(document.getLong("id"));
        this.getView().close();
    }


    /**
     * 文件夹名称校验，1.非保留字段  2.非重复字段
     *
     * @param name 文件夹名称
     * @param actionName 操作类型，新增或编辑
     * @return 名称不可用时返回true
     */
    private boolean checkExist(String name, String actionName) {
        //判断文件夹名称是否为保留字段，根
        if (name.equals(ResManager.getLocaleString("根", "EmrDocumentMovePlugin_8", "epm-emr-formplugin").toString())) {
            return true;
        }
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("catalogid"));
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Type 1 limits the search to folders, so files and links of the same name do not block a
        // folder name. The search spans the whole model, not just the parent folder.
        QFilter qf = new QFilter("model", "=", modelid).and("name", "=", name).and("type", "=", "1");
        if (!ADD_NEW.equals(actionName)) {
            // Leaving out the edited folder lets a rename keep its current name.
            qf.and("id", "not in", catalogid);
        }
        DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD, "id,name", new QFilter[]{qf});
        if (CollectionUtils.isEmpty(load)) {
            return false;
        }
        return true;

    }

    private void handleDocUpload() {

        Object type = getModel().getValue("type");
        List<Map<String, Object>> attachmentData = new ArrayList<>(10);
        // 超链接数据
        if (DocumentType.HYPERLINK.getValue().equals(type)) {
            Object name = getModel().getValue("name");
            Object address = getModel().getValue("address");
            Map<String, Object> attachment = new HashMap<>(10);
            attachment.put("name", name);
            attachment.put("address", address);
            attachmentData.add(attachment);
        } else {
            // 上传文件数据
            Control attachmentControl = this.getView().getControl(ATTACHMENT_PANEL);
            AttachmentPanel panel = (AttachmentPanel) attachmentControl;
            // Panel entries carry keys such as name, url, uid, size, creator, createdate and
            // lastModified, read later by assemForUpload and saveAttachmentData.
            attachmentData = panel.getAttachmentData();
        }

        if (CollectionUtils.isEmpty(attachmentData)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件。", "EmrUploadDocumentPlugin_5", "epm-emr-formplugin", new Object[0]));
            return;
        }

        // Checking stops at the first bad entry and shows a notice; nothing is saved unless every
        // entry passes.
        for (Map<String, Object> attachmentMap : attachmentData) {
            String name = String.valueOf(attachmentMap.get("name"));
            if (StringUtils.isEmpty(name)) {
                //名字不能为空
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("文件名称不能为空。", "EmrUploadDocumentPlugin_15", "epm-emr-formplugin", new Object[0]),name));
                return;
            } else if(name.length() > 100){
                //名字长度不超过100
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("文件名称%s长度超过100。", "EmrUploadDocumentPlugin_14", "epm-emr-formplugin", new Object[0]),name));
                return;
            }

            // 扩展名判断
            if (DocumentType.FILE.getValue().equals(type)) {
                // The extension is the last dot-separated segment. For report.pdf that is pdf; a
                // name without a dot yields the whole name.
                String[] split = name.split("\\.");
                String extend = split[split.length - 1];
                if ("log".contains(extend)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("不支持上传扩展名为“%s”的文件。", "EmrUploadDocumentPlugin_6", "epm-emr-formplugin", new Object[0]), extend));
                    return;
                }
            }

            // 文件名过长
            if (name.toCharArray().length > 128) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("文件名“%s”太长。", "EmrUploadDocumentPlugin_7", "epm-emr-formplugin", new Object[0]), name));
                return;
            }
        }

        saveUploadData(attachmentData, type);
    }

    /**
     * Returns true to block the save. It first blocks repeated names within this upload. Unless
     * isCover is set, it then also blocks when rows of the same type already exist in the model
     * under the same catalog and the selected dimensions. With isCover, existing matches pass
     * because saveUploadData deletes them.
     */
    private boolean checkFileExist(List<Map<String, Object>> attachmentData, boolean isCover,  Object type) {
        List<String> names = attachmentData.stream().map(v -> String.valueOf(v.get("name"))).collect(Collectors.toList());
        long count = names.stream().distinct().count();
        // A distinct count below the list size means a repeat; for example a.pdf, b.pdf, a.pdf
        // gives 2 < 3.
        boolean isRepeat =  count < names.size();
        if (isRepeat) {
            //判断重复的文件不能重复上传
            this.getView().showTipNotification(
                    ResManager.loadKDString("上传的文件中存在重复文件，请删除重复文件再上传。", "EmrUploadDocumentPlugin_8", "epm-emr-formplugin", new Object[0]));
            return true;
        }
        //判断上传文件不能和同目录下的重名文件重复
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Hyperlinks (type 2) are compared only with hyperlinks, and every other upload only with
        // files (type 0).
        String qfType = DocumentType.HYPERLINK.getValue().equals(type) ? "2" : "0";
        QFilter qf = new QFilter("model", "=", modelid).and("name", "in", names).and("type", "=", qfType);
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("catalogid"));
        // A non-zero catalogid always narrows the search to that parent. For 0, the parent filter
        // is added only if a row with id 0 exists, so uploads to the root otherwise match names
        // under every parent.
        if (!"0".equals(String.valueOf(catalogid)) || QueryServiceHelper.exists(DOC_ADD, catalogid)) {
            qf.and("parentid", "=", catalogid);
        }
        // Each selected dimension narrows the match. An empty dimension adds no filter, so it
        // matches rows with any value there.
        Long selectEntityId = getSelectDimMemberId("entity");
        if (LongUtil.isvalidLong(selectEntityId)) {
            qf.and("entity", "=", selectEntityId);
        }
        Long selectYearId = getSelectDimMemberId("year");
        if (LongUtil.isvalidLong(selectYearId)) {
            qf.and("year", "=", selectYearId);
        }
        Long selectPeriodId = getSelectDimMemberId("period");
        if (LongUtil.isvalidLong(selectPeriodId)) {
            qf.and("period", "=", selectPeriodId);
        }


        DynamicObjectCollection load =
                QueryServiceHelper.query(DOC_ADD, "id,name", new QFilter[]{qf});
        // No match means no conflict.
        if (load != null && load.size() == 0) {
            return false;
        }
        if (load != null) {
            // Names of matching rows are de-duplicated and comma-joined, for example a.pdf,b.pdf,
            // for the notice.
            String nameList = load.stream().map(v -> v.getString("name"))
                    .distinct()
                    .collect(Collectors.joining(","));
            if (!isCover) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("文件“%s”已存在。", "EmrUploadDocumentPlugin_9", "epm-emr-formplugin", new Object[0]), nameList));
                return true;
            }
        }
        return false;
    }

    private void saveUploadData(List<Map<String, Object>> attachmentData, Object type) {
        boolean cover = getModel().getDataEntity().getBoolean("cover");
        //有文件名重复（覆盖时只校验本次上传中的重复），返回
        if(checkFileExist(attachmentData,cover,type)){
            return;
        }
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        DynamicObject[] documents = new DynamicObject[attachmentData.size()];
        int i = 0;
        for (Map<String, Object> attachment : attachmentData) {
            // In cover mode, rows matching each entry by model, name, type and parent are deleted
            // before the new row is built.
            if(cover) {
                String typeQf = DocumentType.HYPERLINK.getValue().equals(type) ? "2" : "0";
                QFilter qf = new QFilter("model", "=", modelid).and("name", "=", attachment.get("name")).and("type", "=", typeQf);
                long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("catalogid"));
                DynamicObject parent;
                // A parent is looked up only for a non-zero catalogid. If no row matches,
                // catalogid itself is used as the parent filter.
                if ("0".equals(String.valueOf(catalogid))) {
                    parent = null;
                } else {
                    parent = QueryServiceHelper.queryOne("emr_docmodel", "id", getIdQfilter(catalogid).toArray());
                }

                // When catalogid is non-zero but no folder has that id, catalogid itself is still
                // used as the parent filter.
                qf.and("parentid", "=", parent != null ? parent.getLong("id") : catalogid);

                // Each selected member adds an equality filter. With none selected, rows that
                // carry dimensions still match the query and are sorted out in the loop below.
                boolean hasDimFilter = false;
                for (String dimKey : DIM_KEY) {
                    Long memberId = getSelectDimMemberId(dimKey);
                    if (LongUtil.isvalidLong(memberId)) {
                        hasDimFilter = true;
                        qf.and(dimKey, "=", memberId);
                    }
                }
                DynamicObjectCollection load = QueryServiceHelper.query(DOC_ADD,
                        "id,model,name,entity,year,period", new QFilter[]{qf});
                if (CollectionUtils.isNotEmpty(load)) {
                    for (DynamicObject dynamicObject : load) {
                        // Set to true when the stored row has at least one valid member in any
                        // dimension.
                        boolean tempHasDimFilter = false;
                        for (String dimKey : DIM_KEY) {
                            if (LongUtil.isvalidLong(dynamicObject.getLong(dimKey))) {
                                tempHasDimFilter = true;
                                break;
                            }
                        }
                        //已有文件与本次上传同为带维度或同为不带维度时才删除
                        if ((hasDimFilter && tempHasDimFilter) || (!hasDimFilter && !tempHasDimFilter)) {
                            BusinessDataWriter.delete(DOC_ADD, new QFilter[]{new QFilter("id", "=", dynamicObject.getLong("id"))});
                        }
                    }
                } else {
                    // With no match, the whole list is checked again in cover mode, which then
                    // blocks only for repeats within this upload.
                    if(checkFileExist(attachmentData,cover,type)){
                        return;
                    }
                }
            }

            DynamicObject document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
            // Each document gets a fresh global id. It is reused in the number doc+id and as the
            // attachment row's interior id.
            long id = DBServiceHelper.genGlobalLongId();
            document.set("id", id);
            for (String dimKey : DIM_KEY) {
                Long memberId = getSelectDimMemberId(dimKey);
                // Copies the member ids, with 0 for an empty dimension.
                document.set(dimKey, memberId);
            }
            document.set("number", "doc" + id);
            if(DocumentType.HYPERLINK.getValue().equals(type)) {
                assemForHyperLink(document, attachment);
            } else {
                assemForUpload(document, attachment);
            }
            initObject4BaseInfo(document);

            documents[i] = document;
            i++;
        }
        // All documents are saved in one call; documents[0] exists because the list was checked
        // non-empty before.
        BusinessDataWriter.save(documents[0].getDataEntityType(), documents);
        List<String> names = Arrays.stream(documents).map(doc -> doc.getString("name")).collect(Collectors.toList());
        // names has one entry per document. The joined names, for example a.pdf;b.pdf, go into
        // both the message and the log.
        if (names.size() > 0) {
            String name = String.join(";",names);
            sendMsg(name);
            IOperationTypeInfo<MultiLangEnumBridge> opName = new
                    OperationTypeInfo("uploading",
                    new MultiLangEnumBridge("上传",
                            "EmrUploadDocumentPlugin_10","epm-emr-formplugin"));
            MultiLangEnumBridge opDescribe = new MultiLangEnumBridge("%s 文档上传成功",
                    "EmrUploadDocumentPlugin_11","epm-emr-formplugin",new Object[]{name});
            writeLog(opName,opDescribe);

            // true tells the parent an upload happened; the dialog closes in any case once the
            // save has run.
            this.getView().returnDataToParent(true);
        }
        getView().close();
    }

    /**
     * Sends only after the picker has stored recipients; the content names the groups, the users
     * and the uploaded files.
     */
    protected void sendMsg(String msg){
        //用户没有被设置过，不发送消息
        if(getPageCache().get("userId")==null){
            return;
        }
        List<Long> userIds = (List<Long>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("userId"));
        String userName = getPageCache().get("userName");
        String groupName = getPageCache().get("groupname");
        String content = String.format(ResManager.loadKDString("用户组：%1s，用户：%2s，上传了“%3s”名称的文件。",
                "EmrUploadDocumentPlugin_12", "epm-emr-formplugin", new Object[0]),groupName,userName,msg);

        // An empty recipient list, for example from a group without users, sends nothing.
        if(userIds.size() > 0){
            DocumentUtils.sendSystemMessage(ResManager.loadKDString("文档上传成功。", "EmrUploadDocumentPlugin_13", "epm-emr-formplugin", new Object[0]),
                    content,userIds,null);
        }
    }

    /**
     * Builds a new folder with type 1 and number doc plus the new id, linked under catalogid.
     */
    private void assemForAdd(DynamicObject document) {
        long id = DBServiceHelper.genGlobalLongId();
        document.set("id", id);
        document.set("name", getModel().getValue("name"));
        document.set("description",getModel().getValue("description"));
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("type", (byte) 1);
        document.set("number", "doc" + id);
        relateToParent(document);
    }

    private void assemForUpload(DynamicObject document, Map<String, Object> attachment) {
        String tempUrl = String.valueOf(attachment.get("url"));
        String name = String.valueOf(attachment.get("name"));
        // Moves the temporary upload into the file service under the emr app and the DOC_ADD
        // entity, keyed by the document id, which must already be set. The returned url is stored
        // on both the document and the attachment row.
        String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "emr", DOC_ADD, document.getLong("id"), name);
        DynamicObject placeholder = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
        placeholder.set("createtime",TimeServiceHelper.now());
        document.set("name", name);
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("url", url);
        document.set("description", attachment.get("description"));
        document.set("type", (byte) 0);
        //保存附件表
        saveAttachmentData(attachment,document.get("id"),url);
        relateToParent(document);
    }

    /**
     * 保存到附件表
     */
    private void saveAttachmentData(Map<String, Object> attachment,Object id,String url) {
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fnumber", attachment.get("uid"));
        dynObj.set("fInterID", id);
        dynObj.set("fFileId", url);
        Object name = attachment.get("name");
        dynObj.set("fAttachmentName", name);
        String extname = "";
        if (name != null) {
            String nameStr = name.toString();
            if (StringUtils.isNotEmpty(nameStr)) {
                // The extension is the text after the last dot, so report.v2.pdf gives pdf; a name
                // without a dot gets an empty extension.
                int lastIndexOf = nameStr.lastIndexOf(".");
                if (lastIndexOf != -1){
                    extname = nameStr.substring(lastIndexOf + 1, nameStr.length());
                }
            }
        }
        dynObj.set("fExtName", extname);
        dynObj.set("fAttachmentSize", attachment.get("size"));
        dynObj.set("FBillStatus", "A");

        dynObj.set("fCreateMen_Id", attachment.get("creator"));
        dynObj.set("fCreateTime", attachment.get("createdate"));
        dynObj.set("fModifyMen_Id", attachment.get("creator"));
        dynObj.set("fModifyTime", attachment.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        SaveServiceHelper.save(new DynamicObject[] { dynObj });
    }

    /**
     * Hyperlink documents store the address in url, carry type 2 and get no attachment row.
     */
    private void assemForHyperLink(DynamicObject document, Map<String, Object> attachment) {
        String address = String.valueOf(attachment.get("address"));
        String name = String.valueOf(attachment.get("name"));
        document.set("name", name);
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        document.set("model", modelid);
        document.set("url", address);
        document.set("description", attachment.get("description"));
        document.set("type", (byte) 2);
        relateToParent(document);
    }

    /**
     * 建立与父级的关系（level,parentid,fseq)
     *
     * @param document
     */
    private void relateToParent(DynamicObject document) {
        // catalogid 0 means the root: level 1 and parentid 0. Otherwise the parent row gives level
        // plus one and its id; if no row has that id, the root branch runs with catalogid as
        // parentid.
        long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("catalogid"));
        DynamicObject parent;
        if ("0".equals(String.valueOf(catalogid))) {
            parent = null;
        } else {
            //建立与父目录的关系时，通过id,和数据库中的record进行匹配，查找父级节点。
            parent = QueryServiceHelper.queryOne(DOC_ADD, "id,level", getIdQfilter(catalogid).toArray());
        }
        DynamicObjectCollection load;
        Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if(null != parent){
            document.set("level", parent.getLong("level") + 1);
            document.set("parentid", parent.getLong("id"));
            // Fetches only the sibling with the highest fseq in this model, so the new row is
            // placed after it.
            load = QueryServiceHelper.query(DOC_ADD, "id,name,fseq", new QFilter[]{new QFilter("parentid", "=", parent.getLong("id")), new QFilter("model", "=", modelid)},"fseq DESC",1);
        }else{
            document.set("level", 1);
            document.set("parentid", catalogid);
            load = QueryServiceHelper.query(DOC_ADD, "id,name,fseq", new QFilter[]{new QFilter("parentid", "=", catalogid), new QFilter("model", "=", modelid)},"fseq DESC",1);
        }
        // A first child gets 1 and later ones the highest existing fseq plus one; siblings at 1
        // and 4, for example, give 5.
        if(CollectionUtils.isEmpty(load)) {
            document.set("fseq", 1);
        }else{
            document.set("fseq", load.get(0).getInt("fseq") + 1);
        }

    }

    /**
     * 处理选择覆盖事件
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Reacts only to Yes on the message box whose callback id is btn_confirm.
        if (evt.getResult() == MessageBoxResult.Yes && "btn_confirm".equals(evt.getCallBackId())) {
            Control attachmentControl = this.getView().getControl(ATTACHMENT_PANEL);
            AttachmentPanel panel = (AttachmentPanel) attachmentControl;
            panel.getAttachmentData();
        }
    }

    /**
     * 保存基本信息，如创建人
     */
    private void initObject4BaseInfo(DynamicObject document) {
        // Create and modify times both come from the server clock in its default zone. Creator and
        // modifier share one bos_user reference built from the current user id.
        RequestContext tx = RequestContext.get();
        LocalDateTime localDateTime = LocalDateTime.now();
        //当前时区
        ZoneId zone = ZoneId.systemDefault();
        //LocalDateTime -> Instant
        Instant instant = localDateTime.atZone(zone).toInstant();
        //Instant -> Date
        Date createTime = Date.from(instant);
        document.set("createtime", createTime);
        document.set("modifytime", createTime);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getUserId());
        document.set("creator", user);
        document.set("modifier", user);
    }

}
