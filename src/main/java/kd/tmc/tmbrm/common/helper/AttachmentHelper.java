/*
 * Works on attachment records of bos_attachment. Each record names its owner bill by fbilltype and
 * finterid and its panel by fattachmentpanel. Query, delete and copy all select records with the
 * same three equality filters from getFilters. copyAttachment reads the source ids, loads the full
 * records and saves new records pointed at the target bill and panel.
 */
package kd.tmc.tmbrm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads, deletes and copies the attachments of a bill's attachment panel.
 */
public class AttachmentHelper {

    private static final String ATTACHMENT = "bos_attachment";

    /**
     * The given fields of the attachments in that panel of the bill.
     */
    public static DynamicObjectCollection getAttachements(String entity, Object billId, String panel, String fields) {
        return QueryServiceHelper.query(ATTACHMENT, fields, getFilters(entity, billId, panel));
    }

    /**
     * Deletes the attachments in that panel of the bill.
     */
    public static void deleteAttachements(String entity, Object billId, String panel) {
        DeleteServiceHelper.delete(ATTACHMENT, getFilters(entity, billId, panel));
    }

    /**
     * Saves a copy of each attachment in the source panel into the target panel.
     */
    public static void copyAttachment(String fromEntity, Object fromId, String fromPanel,
                                      String toEntity, Object toId, String toPanel) {
        // Only the ids are queried here. The full records are loaded next so that every property
        // can be copied. An empty source panel gives an empty id array, and the loop then makes no
        // copies.
        Object[] ids = getAttachements(fromEntity, fromId, fromPanel, "id").stream()
                .map(t -> t.get("id")).toArray();
        DynamicObject[] sources = BusinessDataServiceHelper.load(ids, ATTACHMENT);
        DynamicObject[] copies = new DynamicObject[sources.length];
        for (int i = 0; i < sources.length; i++) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            for (IDataEntityProperty property : sources[i].getDataEntityType().getProperties()) {
                String name = property.getName();
                // id is skipped so each copy gets its own key when saved. modifytime is not
                // carried over from the source record.
                if (!"id".equals(name) && !"modifytime".equals(name)) {
                    copy.set(name, sources[i].get(name));
                }
            }
            // These are the three fields getFilters matches on, so setting them places the copy in
            // the target bill's panel. The source record keeps its own values and stays where it
            // was.
            copy.set("fbilltype", toEntity);
            copy.set("finterid", toId);
            copy.set("fattachmentpanel", toPanel);
            copies[i] = copy;
        }
        // All copies go into one save call, and no source record is changed.
        SaveServiceHelper.save(copies);
    }

    private static QFilter[] getFilters(String entity, Object billId, String panel) {
        return new QFilter[]{
                new QFilter("fbilltype", "=", entity),
                new QFilter("finterid", "=", billId),
                new QFilter("fattachmentpanel", "=", panel)};
    }
}
