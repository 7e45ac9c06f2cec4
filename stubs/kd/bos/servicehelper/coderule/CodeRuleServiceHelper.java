// Stand-in for the platform: the code rules of an entity, from bos_coderule records.
package kd.bos.servicehelper.coderule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {

    /**
     * One rule for each enabled record of that entity.
     */
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entity) {
        QFilter filter = new QFilter("bizobjectid", "=", entity).and("enable", "=", "1");
        return Arrays.stream(BusinessDataServiceHelper.load("bos_coderule", "id", filter.toArray()))
                .map(rule -> new CodeRuleInfo()).collect(Collectors.toList());
    }
}
