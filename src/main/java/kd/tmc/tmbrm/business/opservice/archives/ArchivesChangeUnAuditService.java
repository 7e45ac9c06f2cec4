/*
 * Undoes an approved archive change by restoring the source archive bill from the snapshot that
 * the change bill carries. All of the work runs in beforeProcess. For each change bill it deletes
 * the source bill's change history and reloads the source bill. It then decompresses and
 * deserializes the snapshot and copies back the fields and entries that the change rows name. It
 * also replaces the source bill's two attachment panels with the change bill's saved old
 * attachments. The restored bills are saved together after the loop, and process does nothing.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.ArchivesStatusEnum;
import kd.tmc.tmbrm.common.helper.AttachmentHelper;

public class ArchivesChangeUnAuditService extends AbstractTmcBizOppService {

    //已还原的分录
    private final List<String> entryList = new ArrayList<>(10);

    /**
     * Adds the source bill key and type, the change rows with their field and entry names, and the
     * snapshot tag, since beforeProcess reads all of them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("srcbillpk");
        selector.add("srcbilltype");
        selector.add("entryentity");
        selector.add("entryentity.srcentryid");
        selector.add("entryentity.fieldname");
        selector.add("entryentity.entryname");
        selector.add("entryentity.srcbillentryid");
        selector.add("entryentity.newvalue");
        selector.add("entryentity.infotype");
        selector.add("entryentity.changeattachment");
        selector.add("entryentity.srcbillid");
        selector.add("beforechginfo_tag");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);

        // Collects the reloaded and restored source bills, which are saved in one call only after
        // every change bill has been handled.
        List<DynamicObject> oldBillList = new ArrayList<>(dataEntities.size());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject changeBill = dataEntity.getDataEntity();
            String srcBillInfo = changeBill.getString("beforechginfo_tag");
            long srcBillPk = changeBill.getLong("srcbillpk");
            String srcBillType = changeBill.getString("srcbilltype");
            //删除变更历史
            delChangeHistory(srcBillPk, srcBillType);
            // The source bill is reloaded from storage, and only the values named by the change
            // rows are overwritten. Every other value keeps its stored state.
            DynamicObject srcBill = TmcDataServiceHelper.loadSingle(srcBillPk, srcBillType);
            DynamicObjectCollection changeEntry = changeBill.getDynamicObjectCollection("entryentity");
            //值还原
            try {
                // The snapshot is decompressed as UTF-8 into a Base64 string, which is
                // deserialized into the bill as it was before the change.
                String uncompress = GzipUtils.uncompress(srcBillInfo, "UTF-8");
                DynamicObject oldBill = (DynamicObject) SerializationUtils.deSerializeFromBase64(uncompress);
                copyValue(oldBill, srcBill, changeEntry);
                // After restoration the source archive returns to the changing status, not to
                // effective.
                srcBill.set("archivestatus", ArchivesStatusEnum.CHANGING.getValue());
                oldBillList.add(srcBill);
            } catch (IOException e) {
                // A failure to decompress or read the snapshot ends the loop with a business
                // exception carrying the same message, so the batch save is never reached.
                throw new KDBizException(e.getMessage());
            }
            //重置附件
            long billId = changeBill.getLong("id");
            //附件一
            DynamicObjectCollection oldAttCol = AttachmentHelper.getAttachements("tmbrm_finorg_archives", srcBillPk, "attachmentpanelap", "id");
            // Existing attachments on the source panel are removed first, so after the copy the
            // panel holds only the change bill's old attachments. An empty panel skips the delete.
            if (EmptyUtil.isNoEmpty(oldAttCol)) {
                AttachmentHelper.deleteAttachements("tmbrm_finorg_archives", srcBillPk, "attachmentpanelap");
            }
            AttachmentHelper.copyAttachment("tmbrm_archives_chg", billId, "oldattachmentpanel", "tmbrm_finorg_archives", srcBillPk, "attachmentpanelap");
            //附件二
            DynamicObjectCollection oldRelAttCol = AttachmentHelper.getAttachements("tmbrm_finorg_archives", srcBillPk, "attachmentpanelap1", "id");
            if (EmptyUtil.isNoEmpty(oldRelAttCol)) {
                AttachmentHelper.deleteAttachements("tmbrm_finorg_archives", srcBillPk, "attachmentpanelap1");
            }
            AttachmentHelper.copyAttachment("tmbrm_archives_chg", billId, "oldrelattachmentpanel", "tmbrm_finorg_archives", srcBillPk, "attachmentpanelap1");
        }

        SaveServiceHelper.save(oldBillList.toArray(new DynamicObject[0]));
    }

    /**
     * Passes the source bill key and type to the history helper, together with the history table
     * and entity names used for archive changes.
     */
    private void delChangeHistory(long srcBillPk, String srcBillType) {

        BillChangeHistoryHelper.genDelChangeHistory(srcBillPk, srcBillType, "t_tmbrm_arch_chghistory", "tmbrm_archives_chghistory");

    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    /**
     * A change row with a blank entry name restores one header field, and a row with an entry name
     * restores that whole entry. Example: rows (a, blank), (b, e1), (c, e1) copy field a, rebuild
     * e1 once, and skip the third row because e1 is already in entryList.
     */
    private void copyValue(DynamicObject fromBill, DynamicObject toBill, DynamicObjectCollection changeEntry) {
        entryList.clear();
        for (DynamicObject row : changeEntry) {
            String fieldName = row.getString("fieldname");

            String entryName = row.getString("entryname").trim();

            if (EmptyUtil.isNoEmpty(entryName)) {
                if (entryList.contains(entryName)) {
                    continue;
                }
                // The target entry is emptied before refilling, so its rows end up exactly those
                // of the snapshot entry.
                toBill.getDynamicObjectCollection(entryName).clear();
                DynamicObjectCollection oldEntry = fromBill.getDynamicObjectCollection(entryName);
                for (DynamicObject oldRow : oldEntry) {
                    DynamicObject newRow = toBill.getDynamicObjectCollection(entryName).addNew();
                    for (IDataEntityProperty property : oldRow.getDataEntityType().getProperties()) {
                        // Only properties that also exist on the target row type are copied; the
                        // rest of the snapshot row is skipped.
                        if (newRow.getDataEntityType().getProperties().containsKey(property.getName())) {
                            newRow.set(property.getName(), oldRow.get(property));
                        }
                    }
                    // The old row id is set explicitly so that restored rows keep their previous
                    // ids.
                    newRow.set("id", oldRow.get("id"));
                }
                entryList.add(entryName);
            } else {
                toBill.set(fieldName, fromBill.get(fieldName));
            }
        }

    }
}
