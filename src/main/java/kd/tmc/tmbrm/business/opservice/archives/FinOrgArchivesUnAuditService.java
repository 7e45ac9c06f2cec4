/*
 * On un-audit, sets every archive in the batch back to ArchivesStatusEnum.BUILDING and changes
 * nothing else. getSelector adds archivestatus so that the field is loaded before process writes
 * it.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.enums.ArchivesStatusEnum;

public class FinOrgArchivesUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("archivestatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject finOrgArchive : dataEntities) {
            finOrgArchive.set("archivestatus", ArchivesStatusEnum.BUILDING.getValue());
        }

    }
}
