/*
 * Runs the change action on archive change bills. For each bill, in array order, a new
 * ArchivesChgHandle is built with the change entity tmbrm_archives_chg and the archive entity
 * tmbrm_finorg_archives, and its doChange is called.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tmbrm.common.helper.ArchivesChgHandle;

/**
 * 金融机构档案变更单变更
 */
public class ArchivesChangeService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {
        Arrays.stream(dataEntities).forEach(t -> new ArchivesChgHandle(t, "tmbrm_archives_chg", "tmbrm_finorg_archives").doChange());
    }

}
