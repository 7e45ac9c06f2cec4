// Stand-in for the treasury library: the audit of a change bill, writing its changes into the source bill.
package kd.tmc.fbp.business.opservice.changebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * For each header field and entry that the change bill shares with its source, a changed value is
 * written into the source and logged as a row of the change bill's entryentity; then a history
 * record is written, dealCustomProps runs and the source is saved.
 */
public abstract class AbstractChangeBillAuditService extends AbstractTmcBizOppService {

    private static final Set<String> NOT_COMPARED = Set.of("id", "billno", "billstatus", "modifytime",
            "srcbillpk", "srcbilltype", "srcbillno", "beforechginfo_tag", "entryentity");
    private static final Set<String> ROW_KEYS = Set.of("id", "srcentryid", "modifytime");

    @Override
    public void process(DynamicObject[] changeBills) throws KDException {
        for (DynamicObject changeBill : changeBills) {
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(changeBill.get("srcbillpk"), changeBill.getString("srcbilltype"));
            DynamicObjectCollection changes = changeBill.getDynamicObjectCollection("entryentity");
            for (String name : new ArrayList<>(changeBill.getValues().keySet())) {
                if (NOT_COMPARED.contains(name) || !srcBill.containsProperty(name)) {
                    continue;
                }
                Object value = changeBill.get(name);
                if (value instanceof DynamicObjectCollection) {
                    if (!rowsOf((DynamicObjectCollection) value).equals(rowsOf(srcBill.getDynamicObjectCollection(name)))) {
                        copyEntry((DynamicObjectCollection) value, srcBill.getDynamicObjectCollection(name));
                        addChange(changes, name, name, null, srcBill);
                    }
                } else if (!same(value, srcBill.get(name))) {
                    srcBill.set(name, value);
                    addChange(changes, name, "", value, srcBill);
                }
            }
            writeHistory(srcBill, changeBill);
            dealCustomProps(srcBill, changeBill);
            SaveServiceHelper.save(new DynamicObject[]{srcBill});
        }
    }

    private static void addChange(DynamicObjectCollection changes, String fieldName, String entryName, Object value, DynamicObject srcBill) {
        DynamicObject change = changes.addNew();
        change.set("fieldname", fieldName);
        change.set("entryname", entryName);
        change.set("newvalue", value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value == null ? "" : value.toString());
        change.set("srcbillid", srcBill.getPkValue());
    }

    /**
     * The source's rows become copies of the change bill's rows, each keeping the id of the source
     * row it came from.
     */
    private static void copyEntry(DynamicObjectCollection from, DynamicObjectCollection to) {
        to.clear();
        for (DynamicObject row : from) {
            DynamicObject newRow = to.addNew();
            row.getValues().forEach((field, value) -> {
                if (!ROW_KEYS.contains(field)) {
                    newRow.set(field, value);
                }
            });
            if (row.getLong("srcentryid") != 0L) {
                newRow.set("id", row.getLong("srcentryid"));
            }
        }
    }

    private static List<Map<String, Object>> rowsOf(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getValues().entrySet().stream()
                        .filter(e -> !ROW_KEYS.contains(e.getKey()) && e.getValue() != null)
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> key(e.getValue()))))
                .collect(Collectors.toList());
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(key(a), key(b));
    }

    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
    }

    private void writeHistory(DynamicObject srcBill, DynamicObject changeBill) {
        QFilter filter = new QFilter("srcbillpk", "=", srcBill.getPkValue()).and("srcbilltype", "=", changeBill.getString("srcbilltype"));
        int count = QueryServiceHelper.query(getHistoryEntityName(), "id", filter.toArray()).size();
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(getHistoryEntityName());
        history.set("version", getHistoryVersionPrefix() + (count + 1));
        history.set("srcbillpk", srcBill.getPkValue());
        history.set("srcbilltype", changeBill.getString("srcbilltype"));
        history.set("changebillid", changeBill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /**
     * Removes the entry's rows whose changetype is "delete".
     */
    protected void deleteInvalidRows(DynamicObject bill, String entryName) {
        bill.getDynamicObjectCollection(entryName).removeIf(row -> "delete".equals(row.getString("changetype")));
    }

    protected abstract void dealCustomProps(DynamicObject srcBill, DynamicObject changeBill);

    protected abstract String getHistoryTableName();

    protected abstract String getHistoryEntityName();

    protected abstract String getHistoryVersionPrefix();
}
