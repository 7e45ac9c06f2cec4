/*
 * Checks each access application being saved for a survey date range, survey description text,
 * complete product and service rows, and survey team rows that each name a person. validate hands
 * the batch to getErrorMessage, which gathers (bill, message) pairs without reporting them, then
 * passes every pair to addMessage. A single bill can collect several messages, one per failed
 * check. getSelector lists the fields these checks read so they are part of the loaded data.
 */
package kd.tmc.tmbrm.business.validate.access;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 准入申请单考察信息保存校验
 */
public class ServeyInfoSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the header fields and entry subfields read below to the parent's field list; a field
     * left out here may be absent from the entity when the checks run.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("surveydate");
        selector.add("surveydate_startdate");
        selector.add("surveydate_enddate");
        selector.add("surveyinfo");
        selector.add("productentry");
        selector.add("productentry.surveyelement");
        selector.add("productentry.evaluation");
        selector.add("surveyentry");
        selector.add("surveyentry.surveyuser");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Errors are not cut off at the first failure: every pair returned is reported against its
        // own bill.
        getErrorMessage(dataEntities).forEach(t -> addMessage(t.item1, t.item2));
    }

    /**
     * An empty result means every bill passed. For each bill the checks run in a fixed order
     * (dates, description, product rows, team rows), so its messages appear in that order.
     */
    public List<Tuple<ExtendedDataEntity, String>> getErrorMessage(ExtendedDataEntity[] dataEntities) {
        List<Tuple<ExtendedDataEntity, String>> tuples = new ArrayList<>(10);
        // 单据循环
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accessApply = dataEntity.getDataEntity();
            // 考察日期
            Date surveyDateStart = accessApply.getDate("surveydate_startdate");
            Date surveyDateEnd = accessApply.getDate("surveydate_enddate");
            // Both ends of the range are required, and either one missing gives the same single
            // message; the order of start and end is not compared here.
            if (EmptyUtil.isEmpty(surveyDateStart) || EmptyUtil.isEmpty(surveyDateEnd)) {
                String message = ResManager.loadKDString("请选择考察日期。",
                        "ServeyInfoSaveValidator_0",
                        "tmc-tmbrm-business");
                tuples.add(Tuple.create(dataEntity, message));
            }
            // 考察情况
            String surveyInfo = accessApply.getString("surveyinfo");
            if (EmptyUtil.isEmpty(surveyInfo)) {
                String message = ResManager.loadKDString("请填写考察情况说明。",
                        "ServeyInfoSaveValidator_1",
                        "tmc-tmbrm-business");
                tuples.add(Tuple.create(dataEntity, message));
            }
            // 产品与服务能力
            DynamicObjectCollection productEntry = accessApply.getDynamicObjectCollection("productentry");
            // An empty or absent product entry is allowed; only rows that exist are checked.
            if (EmptyUtil.isNoEmpty(productEntry)) {
                // 明细循环
                for (int i = 0; i < productEntry.size(); i++) {
                    DynamicObject surveyElement = productEntry.get(i).getDynamicObject("surveyelement");
                    if (EmptyUtil.isEmpty(surveyElement)) {
                        // Row numbers in messages are 1-based: the third row (i = 2) is reported
                        // as row 3. A row missing both fields yields two messages.
                        String message = String.format(ResManager.loadKDString("【产品与服务能力】第%s行，考察要素不能为空。",
                                        "ServeyInfoSaveValidator_2",
                                        "tmc-tmbrm-business"),
                                i + 1);
                        tuples.add(Tuple.create(dataEntity, message));
                    }
                    String evaluation = productEntry.get(i).getString("evaluation");
                    if (EmptyUtil.isEmpty(evaluation)) {
                        String message = String.format(ResManager.loadKDString("【产品与服务能力】第%s行，评价不能为空。",
                                        "ServeyInfoSaveValidator_3",
                                        "tmc-tmbrm-business"),
                                i + 1);
                        tuples.add(Tuple.create(dataEntity, message));
                    }
                }
            }
            // "考察小组成员"分录不允许为空
            DynamicObjectCollection surveyEntry = accessApply.getDynamicObjectCollection("surveyentry");
            // Unlike the product entry, the team entry must have at least one row; an empty entry
            // gives one message and skips the row loop.
            if (EmptyUtil.isEmpty(surveyEntry)) {
                String message = ResManager.loadKDString("“考察小组成员”分录不允许为空。",
                        "ServeyInfoSaveValidator_4",
                        "tmc-tmbrm-business");
                tuples.add(Tuple.create(dataEntity, message));
            } else {
                // 明细循环
                for (int i = 0; i < surveyEntry.size(); i++) {
                    // 考察人
                    DynamicObject surveyUser = surveyEntry.get(i).getDynamicObject("surveyuser");
                    // A row that exists but has no person selected is reported with its 1-based
                    // row number.
                    if (EmptyUtil.isEmpty(surveyUser)) {
                        String message = String.format(ResManager.loadKDString("【考察小组成员】第%s行，姓名不能为空。",
                                        "ServeyInfoSaveValidator_5",
                                        "tmc-tmbrm-business"),
                                i + 1);
                        tuples.add(Tuple.create(dataEntity, message));
                    }
                }
            }
        }
        return tuples;
    }
}
