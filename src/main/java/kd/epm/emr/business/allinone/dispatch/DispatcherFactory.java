/*
 * Builds one dispatcher per merge task type, each a lambda over the shared run method. A run
 * resolves the selected organisations, orders them deepest first and saves a progress row. It then
 * walks the organisations one by one: it checks the abort flag, skips those whose entity currency
 * flow status is not "A", and updates and saves the status rows of the rest. The detail rows and
 * the final progress row are saved at the end, and the cache and abort flag for the run's id are
 * cleared.
 */
package kd.epm.emr.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlow;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.helper.ProgressCacheHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;
import kd.epm.emr.business.allinone.thread.AbortThreadHelper;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The dispatcher of each merge task type. A run records a progress row and one detail log row per organisation,
 * and marks each organisation calculated: calculation sets the entity currency (EC) calculate and merge status,
 * conversion the parent currency (PC) calculate status, the smart merge both. Organisations whose flow is submitted
 * are skipped; members below are run before their parents; an abort flag stops the run.
 */
public class DispatcherFactory {
    private DispatcherFactory() {
    }

    public static IMergeDispatcher getDispatcher(MergeTaskTypeEnum type) {
        // Failing here keeps a null type from reaching run, where type.getCode() is called before
        // the first save.
        if (type == null) {
            throw new IllegalArgumentException("merge task type");
        }
        return (ctx, condition) -> run(type, ctx, condition);
    }

    private static Long run(MergeTaskTypeEnum type, ExecuteContext ctx, IMergeCondition condition) {
        List<MemberBean> orgs = new ArrayList<>();
        for (Long id : condition.getExcuteOrgSet()) {
            // Ids with no member in the subject dimension's cache are dropped, so all counts below
            // cover only resolved organisations.
            MemberBean m = EmrMemberCacheHelper.get(ctx.getModelId(), ctx.getSubjectDimId()).getMember(id);
            if (m != null) {
                orgs.add(m);
            }
        }
        // Sorts by ancestor count, largest first. A root (depth 0), its child (1) and its
        // grandchild (2) run in the order grandchild, child, root. List.sort is stable, so equal
        // depths keep the condition's iteration order.
        orgs.sort((a, b) -> depth(b) - depth(a));
        int leafCount = (int) orgs.stream().filter(MemberBean::isLeaf).count();
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject(MergeProcessHelper.PROGRESS_ENTITY);
        progress.set("model", ctx.getModelId());
        progress.set("bizdomain", ctx.getDomainId());
        progress.set("subjecttype", ctx.getSubjectDimId());
        if (!orgs.isEmpty()) {
            // the run's merge subject: its topmost organisation (the last after the sort, members below come first)
            progress.set("mergesubject", orgs.get(orgs.size() - 1).getId());
        }
        progress.set("scenario", ctx.getSceneId());
        progress.set("year", ctx.getYearId());
        progress.set("period", ctx.getPeriodId());
        progress.set("tasktype", type.getCode());
        progress.set("status", ProgressStatusEnum.PROCESSING.getCode());
        progress.set("begintime", new Date());
        progress.set("orgleafcount", leafCount);
        // Counts the non-leaf organisations: with 5 resolved, of which 3 are leaves, orgleafcount
        // is 3 and orgsubcount is 2.
        progress.set("orgsubcount", orgs.size() - leafCount);
        SaveServiceHelper.save(new DynamicObject[]{progress});
        // Read after the first save; this id keys the abort check, the progress cache, every
        // detail row and the return value.
        Long progressId = progress.getLong("id");
        int leafDone = 0;
        int subDone = 0;
        int skipped = 0;
        StringBuilder log = new StringBuilder();
        String status = ProgressStatusEnum.SUCCESS.getCode();
        List<DynamicObject> details = new ArrayList<>();
        for (MemberBean org : orgs) {
            // Checked before each organisation, so the ones already handled keep their saved
            // statuses and detail rows; the status then stays TERMINATION and is never turned into
            // SKIP.
            if (AbortThreadHelper.isAbort(progressId)) {
                status = ProgressStatusEnum.TERMINATION.getCode();
                break;
            }
            Date begin = new Date();
            // The EC row is fetched for every type, conversion included, because its flow status
            // decides the skip; a newly made row has flow status "A" and so is never skipped.
            DynamicObject ec = McFlowServiceHelper.getOrNewDomainRow(ctx.getModelId(), ctx.getDomainId(), ctx.getSceneId(),
                    ctx.getYearId(), ctx.getPeriodId(), org, McFlowServiceHelper.EC);
            String orgLog;
            String orgStatus;
            if (!McFlow.STATUS_NONE.equals(ec.getString("flowstatus"))) {
                skipped++;
                orgStatus = ProgressStatusEnum.SKIP.getCode();
                orgLog = ResManager.loadKDString("组织%s流程已提交，跳过。", "DispatcherFactory_0", "epm-emr-business", org.getNumber());
            } else {
                List<DynamicObject> rows = new ArrayList<>();
                if (type != MergeTaskTypeEnum.CONVERT) {
                    // Set only on the EC row: a leaf gets merge status "A", a node with children
                    // gets "B".
                    ec.set("mergestatus", org.isLeaf() ? McFlow.STATUS_NONE : McFlow.STATUS_DONE);
                    rows.add(ec);
                }
                if (type != MergeTaskTypeEnum.CALCULATE) {
                    rows.add(McFlowServiceHelper.getOrNewDomainRow(ctx.getModelId(), ctx.getDomainId(), ctx.getSceneId(),
                            ctx.getYearId(), ctx.getPeriodId(), org, McFlowServiceHelper.PC));
                }
                for (DynamicObject row : rows) {
                    row.set("begintime", begin);
                    row.set("endtime", new Date());
                }
                // Sets calculatestatus to "B" on the one or two rows, stamps the modifier and
                // time, and saves them at once, with one save per organisation.
                McFlowServiceHelper.saveStatus(rows, "calculatestatus", McFlow.STATUS_DONE);
                orgStatus = ProgressStatusEnum.SUCCESS.getCode();
                orgLog = ResManager.loadKDString("组织%1$s%2$s完成。", "DispatcherFactory_1", "epm-emr-business", org.getNumber(), type.getDescription());
            }
            // Skipped organisations are counted as done too, so the cached progress reaches the
            // totals saved on the progress row.
            if (org.isLeaf()) {
                leafDone++;
            } else {
                subDone++;
            }
            ProgressCacheHelper.setProcess(progressId, leafDone, subDone);
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(MergeProcessHelper.DETAIL_ENTITY);
            detail.set("task", progressId);
            detail.set("org", org.getId());
            detail.set("orgnumber", org.getNumber());
            detail.set("status", orgStatus);
            detail.set("log", orgLog);
            detail.set("begintime", begin);
            detail.set("endtime", new Date());
            details.add(detail);
            log.append(orgLog).append('\n');
        }
        // Detail rows are saved in one batch only after the loop; an abort keeps the rows
        // collected so far.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        // SKIP applies only when every organisation was skipped: 3 of 3 gives SKIP, while 2 of 3
        // stays SUCCESS. An empty run also stays SUCCESS, because skipped > 0 fails.
        if (ProgressStatusEnum.SUCCESS.getCode().equals(status) && skipped == orgs.size() && skipped > 0) {
            status = ProgressStatusEnum.SKIP.getCode();
        }
        progress.set("status", status);
        progress.set("endtime", new Date());
        progress.set("log", log.toString());
        SaveServiceHelper.save(new DynamicObject[]{progress});
        ProgressCacheHelper.remove(progressId);
        AbortThreadHelper.clear(progressId);
        return progressId;
    }

    /**
     * Counts ancestors by walking getParent up to null, so a root has depth 0.
     */
    private static int depth(MemberBean m) {
        int d = 0;
        for (MemberBean p = m.getParent(); p != null; p = p.getParent()) {
            d++;
        }
        return d;
    }
}
