package kd.tmc.tmbrm.common.helper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.tmbrm.common.enums.ArchivesStatusEnum;

/**
 * Starts a change of an archive: saves a change bill holding a copy of the archive, a snapshot of
 * it and copies of its attachments, and marks the archive CHANGING. The archive itself is saved
 * by the caller.
 */
public class ArchivesChgHandle {

    // 不复制到变更单的表头字段
    private static final List<String> SKIP_FIELDS = Arrays.asList("id", "billno", "billstatus", "modifytime");

    private final DynamicObject bill;

    private final String changeEntity;

    private final String srcEntity;

    /**
     * @param bill         档案
     * @param changeEntity 变更单实体
     * @param srcEntity    档案实体
     */
    public ArchivesChgHandle(DynamicObject bill, String changeEntity, String srcEntity) {
        this.bill = bill;
        this.changeEntity = changeEntity;
        this.srcEntity = srcEntity;
    }

    /**
     * Saves the change bill of the archive and marks the archive CHANGING.
     */
    public void doChange() {
        DynamicObject changeBill = BusinessDataServiceHelper.newDynamicObject(changeEntity);
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = bill.get(name);
            if (value instanceof DynamicObjectCollection) {
                copyEntry((DynamicObjectCollection) value, changeBill.getDynamicObjectCollection(name));
            } else if (!SKIP_FIELDS.contains(name)) {
                changeBill.set(name, value);
            }
        }
        changeBill.set("srcbillpk", bill.getPkValue());
        changeBill.set("srcbilltype", srcEntity);
        changeBill.set("srcbillno", bill.getString("billno"));
        changeBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        // 变更前快照，反审核时还原
        try {
            changeBill.set("beforechginfo_tag", GzipUtils.compress(SerializationUtils.serializeToBase64(bill), "UTF-8"));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        SaveServiceHelper.save(new DynamicObject[]{changeBill});

        // 复制附件：变更前附件及变更后附件
        Object billId = bill.getPkValue();
        Object changeBillId = changeBill.getPkValue();
        AttachmentHelper.copyAttachment(srcEntity, billId, "attachmentpanelap", changeEntity, changeBillId, "oldattachmentpanel");
        AttachmentHelper.copyAttachment(srcEntity, billId, "attachmentpanelap", changeEntity, changeBillId, "attachmentpanel");
        AttachmentHelper.copyAttachment(srcEntity, billId, "attachmentpanelap1", changeEntity, changeBillId, "oldrelattachmentpanel");
        AttachmentHelper.copyAttachment(srcEntity, billId, "attachmentpanelap1", changeEntity, changeBillId, "relattachmentpanel");

        bill.set("archivestatus", ArchivesStatusEnum.CHANGING.getValue());
    }

    /**
     * Copies each row without its id; the new row keeps the source row's id in srcentryid.
     */
    private void copyEntry(DynamicObjectCollection fromRows, DynamicObjectCollection toRows) {
        for (DynamicObject fromRow : fromRows) {
            DynamicObject toRow = toRows.addNew();
            for (IDataEntityProperty property : fromRow.getDataEntityType().getProperties()) {
                if (!"id".equals(property.getName())) {
                    toRow.set(property.getName(), fromRow.get(property));
                }
            }
            toRow.set("srcentryid", fromRow.getPkValue());
        }
    }
}
