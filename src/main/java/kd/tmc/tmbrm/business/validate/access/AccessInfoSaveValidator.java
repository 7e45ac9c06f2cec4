/*
 * Checks that the access-evaluation fields of an access application are filled: evaluation
 * organization, evaluation date, evaluation plan and bank evaluation way. The checks live in
 * getErrorMessage, which returns record-message pairs instead of registering them, so both
 * validate here and the submit validator can add the messages through themselves.
 */
package kd.tmc.tmbrm.business.validate.access;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description：准入评价信息校验器
 */
public class AccessInfoSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("evaluateorg");
        selector.add("evaluatedate");
        selector.add("evalproposal");
        selector.add("bankevalway");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException{
        // Turns each returned pair into a message on this validator.
        getErrorMessage(dataEntities).forEach(t -> addMessage(t.item1, t.item2));
    }

    /**
     * The four checks are independent, so a record missing every field yields four pairs in field
     * order, and an empty input array yields an empty list; nothing is added to this validator's
     * messages, so callers must add them.
     */
    public List<Tuple<ExtendedDataEntity,String>> getErrorMessage(ExtendedDataEntity[] dataEntities){
        // The capacity of 10 only presizes the list; it grows as needed.
        List<Tuple<ExtendedDataEntity,String>> tuples = new ArrayList<>(10);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject accessApply = dataEntity.getDataEntity();
            DynamicObject evalOrg = accessApply.getDynamicObject("evaluateorg");
            if (EmptyUtil.isEmpty(evalOrg)) {
                tuples.add(Tuple.create(dataEntity, ResManager.loadKDString("请选择评价组织。", "AccessInfoSaveValidator_0", "tmc-tmbrm-business", new Object[]{})));
            }
            Date evalDate = accessApply.getDate("evaluatedate");
            if (EmptyUtil.isEmpty(evalDate)) {
                tuples.add(Tuple.create(dataEntity, ResManager.loadKDString("请选择评价日期。", "AccessInfoSaveValidator_1", "tmc-tmbrm-business", new Object[]{})));
            }
            DynamicObject evalProposal = accessApply.getDynamicObject("evalproposal");
            if (EmptyUtil.isEmpty(evalProposal)) {
                tuples.add(Tuple.create(dataEntity, ResManager.loadKDString("请选择评价方案。", "AccessInfoSaveValidator_2", "tmc-tmbrm-business", new Object[]{})));
            }
            // Stored as text rather than a reference, so the emptiness check is on the string
            // value.
            String bankEvalWay = accessApply.getString("bankevalway");
            if (EmptyUtil.isEmpty(bankEvalWay)) {
                tuples.add(Tuple.create(dataEntity, ResManager.loadKDString("请选择银行评价方式。", "AccessInfoSaveValidator_3", "tmc-tmbrm-business", new Object[]{})));
            }
        }
        return tuples;
    }
}
