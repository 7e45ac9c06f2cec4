// Stand-in for the platform: a code rule, as the bos_coderule record it was read from.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public Object getId() {
        return rule.getPkValue();
    }
}
