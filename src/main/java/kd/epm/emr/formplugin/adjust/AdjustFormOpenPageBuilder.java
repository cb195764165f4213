/*
 * Opens the manual adjustment entry form for each ManualAdjustPostman in the list and ignores
 * other postman types. Each page id is built from the main page id, the app id, the postman key or
 * a new id, and the link flag; if the main view already holds a page with that id, that page is
 * activated instead of opened again. New pages receive the serialized postman and model id as
 * custom parameters, which the adjustment plugin reads back.
 */
package kd.epm.emr.formplugin.adjust;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.emr.business.adjust.model.postman.IAdjustPostman;
import kd.epm.emr.business.adjust.model.postman.ManualAdjustPostman;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;

/**
 * 页面跳转工具对象
 */
public class AdjustFormOpenPageBuilder {

  /**
   * 源头页面标志
   */
  private static final String SIGN_SOURCEPAGE = "sourcepage";

  /**
   * 链接页面标志
   */
  private static final String SIGN_LINKPAGE = "linkpage";

  /**
   * 任务列表
   * @see IAdjustPostman
   */
  private List<IAdjustPostman> postmanList = new ArrayList<>(1);

  /**
   * 页面跳转工作对象
   * @param postman 任务对象
   */
  public AdjustFormOpenPageBuilder(IAdjustPostman postman) {
    this.postmanList.add(postman);
  }

  public AdjustFormOpenPageBuilder(List<IAdjustPostman> postmanList) {
    // The given list is used as is, not copied.
    this.postmanList = postmanList;
  }

  /**
   * 建立跳转页面，无需任何回调方法
   * @param pageView 当前页面
   */
  public void openPage(IFormView pageView) {
    openPage(pageView, null);
  }

  /**
   * 建立跳转页面关闭时所需的回调方法
   * @param pageView 当前页面
   * @param callBack 回调方法
   */
  public void openPage(IFormView pageView, CloseCallBack callBack) {
    for (IAdjustPostman postman : postmanList) {
      if (postman instanceof ManualAdjustPostman) {
        // Only manual adjustment postmen open a page; others are passed over.
        this.openManualAdjustPage(pageView, callBack, (ManualAdjustPostman) postman);
      }
    }
  }

  /**
   * 建立跳转页面
   * @param pageView 当前页面
   * @param callBack 回调方法
   * @param postman 任务信息
   */
  private void openManualAdjustPage(IFormView pageView, CloseCallBack callBack, ManualAdjustPostman postman) {
    IFormView mainPageView = pageView.getMainView();
    IFormView parentView = pageView.getParentView();

    // 构造页面id
    String pageId = buildPageId(pageView, postman.getPkId(), postman.isLink());

    // Reuses an open page with the same id; sendFormAction pushes the activation to the client.
    if (null != mainPageView && null != mainPageView.getView(pageId)) {
      IFormView childFormView = mainPageView.getView(pageId);
      childFormView.activate();
      pageView.sendFormAction(childFormView);
    } else {
      // 设置加载参数
      FormShowParameter param = new FormShowParameter();
      // 设置页面状态
      param.setStatus(postman.getOpenStatus());
      // 设置加载的表单Id
      param.setFormId("emr_adjustoffset_manentry");

      // The new tab is placed relative to the parent view when there is one, otherwise the current
      // page.
      OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, null != parentView ? parentView : pageView,
                                                     pageView.getFormShowParameter().getAppId());

      // 任务序列化
      param.setCustomParam("postman",  ObjectSerialUtil.toByteSerialized(postman));
      param.setCustomParam("KEY_MODEL_ID",  postman.getModelId());
      // 设置页面唯一id
      param.setPageId(pageId);
      // 父级页面
      param.setParentPageId(pageView.getPageId());

      param.setCloseCallBack(callBack);
      if (null != callBack) {
        param.setCloseCallBack(callBack);
      }

      // With a parent view the form is shown from it and the parent's actions are sent, since they
      // belong to that view.
      if (null == parentView) {
        pageView.showForm(param);
      } else {
        parentView.showForm(param);
        pageView.sendFormAction(parentView);
      }
    }
  }

  /**
   * 构造页面id
   * 主键为空时使用新生成的id
   * @param pageView 当前页面
   * @param pkId 主键
   * @param linkPage 是否链接页面
   * @return 页面id
   */
  private String buildPageId(IFormView pageView, long pkId, boolean linkPage) {
    // For example, main page "M", app "A", a key IDUtils treats as set such as 100, and linkPage
    // true give "M_A_100_sourcepage"; an empty key gets a new id, so that page never matches an
    // open one.
    return new StringJoiner("_")
            .add(pageView.getMainView() == null ? pageView.getPageId() : pageView.getMainView().getPageId())
            .add(pageView.getFormShowParameter().getAppId())
            .add(IDUtils.isNull(pkId) ? GlobalIdUtil.genStringId() : IDUtils.toString(pkId))
            .add(linkPage ? SIGN_SOURCEPAGE : SIGN_LINKPAGE).toString();
  }
}
