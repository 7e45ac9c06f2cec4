// Stand-in for the platform: a code rule; the module only asks whether an entity has any.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
