/*
 * Adds custom steps to the base change-bill audit for archive change bills. The source archive is
 * set back to effective, and rows flagged for deletion are removed from six entry tables. The
 * financial report and cooperation attachments are then moved from the change bill onto the
 * archive. The three getters give the base class the history table name, the history entity name
 * and the version prefix.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.changebill.AbstractChangeBillAuditService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.ArchivesStatusEnum;
import kd.tmc.tmbrm.common.helper.AttachmentHelper;

public class ArchivesChangeAuditService extends AbstractChangeBillAuditService {
    private static final Log logger = LogFactory.getLog(ArchivesChangeAuditService.class);

    /**
     * srcBill is the archive being changed and changeBill the audited change bill. Both status and
     * entry changes are made on the srcBill object passed in.
     */
    protected void dealCustomProps(DynamicObject srcBill, DynamicObject changeBill) {
        // 更改档案状态
        srcBill.set("archivestatus", ArchivesStatusEnum.EFFECTIVE.getValue());
        // 删除标识为“删除”的行
        deleteInvalidRows(srcBill, "shareentry");
        deleteInvalidRows(srcBill, "creditentry");
        deleteInvalidRows(srcBill, "contactentry");
        deleteInvalidRows(srcBill, "managerentry");
        deleteInvalidRows(srcBill, "evalinfoentry");
        deleteInvalidRows(srcBill, "keyitementry");

        // 克隆附件
        long billId = changeBill.getLong("id");
        // srcbillpk is the archive's id and is the target of every attachment call below. billId
        // is the change bill's own id and is the source.
        long srcBillPk = changeBill.getLong("srcbillpk");

        // 1.删除档案原支撑财务报告附件
        DynamicObjectCollection oldAttCol = AttachmentHelper.getAttachements("tmbrm_archives_chg", billId, "oldattachmentpanel", "id");
        // The archive's existing report attachments are deleted only when the change bill's
        // oldattachmentpanel holds something. When that panel is empty, nothing is deleted before
        // the copy.
        if (EmptyUtil.isNoEmpty(oldAttCol)) {
            logger.info("@@删除旧财务报告附件：" + srcBillPk);
            AttachmentHelper.deleteAttachements("tmbrm_finorg_archives", srcBillPk, "attachmentpanelap");
        }
        // 2.克隆新支撑财务报告附件
        AttachmentHelper.copyAttachment(
                "tmbrm_archives_chg", billId, "attachmentpanel",
                "tmbrm_finorg_archives", srcBillPk, "attachmentpanelap");

        // 1.删除档案合作关系附件
        DynamicObjectCollection oldRelAttCol = AttachmentHelper.getAttachements("tmbrm_archives_chg", billId, "oldrelattachmentpanel", "id");
        // The same rule applies to the cooperation panel: the archive's attachmentpanelap1 is
        // cleared only when oldrelattachmentpanel is not empty.
        if (EmptyUtil.isNoEmpty(oldRelAttCol)) {
            logger.info("@@删除旧合作关系附件：" + srcBillPk);
            AttachmentHelper.deleteAttachements("tmbrm_finorg_archives", srcBillPk, "attachmentpanelap1");
        }
        // 2.克隆新合作关系附件
        AttachmentHelper.copyAttachment(
                "tmbrm_archives_chg", billId, "relattachmentpanel",
                "tmbrm_finorg_archives", srcBillPk, "attachmentpanelap1");
    }

    protected String getHistoryTableName() {
        return "t_tmbrm_arch_chghistory";
    }

    protected String getHistoryEntityName() {
        return "tmbrm_archives_chghistory";
    }

    protected String getHistoryVersionPrefix() {
        // Prefix the base class uses for history versions of archive changes.
        return "DA";
    }
}
