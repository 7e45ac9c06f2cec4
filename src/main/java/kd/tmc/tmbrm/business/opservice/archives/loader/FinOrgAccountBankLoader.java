/*
 * Counts bank accounts for the archive's cooperation data. loadPlainData returns one row per bank:
 * bank, account count, and the count with the bank interface set. The rows come from non-virtual
 * accounts of the requested banks within the requested orgs' base-data scope. With a result index
 * of 1, the merge key is column 0 alone, which processByArea replaces with the area, so domestic
 * and oversea rows each merge into one row.
 */
package kd.tmc.tmbrm.business.opservice.archives.loader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.tmbrm.business.opservice.archives.ArchiveDataParam;
import kd.tmc.tmbrm.business.opservice.archives.IArchiveDataLoader;
import kd.tmc.tmbrm.common.enums.FinOrgDataAreaEnum;

/**
 * 银行账户
 */
public class FinOrgAccountBankLoader implements IArchiveDataLoader {

    private static final Log logger = LogFactory.getLog(FinOrgAccountBankLoader.class);

    @Override
    public List<Object[]> loadPlainData(ArchiveDataParam param) {
        logger.info("start load data " + getClass().getName());
        // 银行账户信息，银行在范围内、非虚拟账户
        QFilter[] filters = new QFilter[]{
                new QFilter("bank", "in", param.getAllBank()),
                new QFilter("isvirtual", "=", "0"),
                BaseDataServiceHelper.getBaseDataFilter("am_accountbank", param.getAllOrgIds(), true)};

        // Each account becomes one row with num 1 and setbank 1 or 0. Grouping by bank and summing
        // both gives, per bank, the account count and the count with the interface set. Both
        // DataSets are closed by the try block.
        try (
                DataSet accountRows = QueryServiceHelper.queryDataSet(FinOrgAccountBankLoader.class.getName(), "am_accountbank",
                        "bank,1 as num, case when issetbankinterface='1' then 1 else 0 end as setbank",
                        filters, null);
                DataSet rows = accountRows
                        .groupBy(new String[]{"bank"}).sum("num").sum("setbank").finish()) {
            List<Object[]> resList = new ArrayList<>(10);
            for (Row next : rows) {
                Long bank = next.getLong("bank");
                Long num = next.getLong("num");
                Long bankInter = next.getLong("setbank");

                resList.add(new Object[]{bank, num, bankInter});
            }
            return resList;
        }
    }

    @Override
    public int getResultDataIndex() {
        return 1;
    }


    @Override
    public void putRowData(DynamicObject coData, Map<String, Object[]> dataMap) {
        // An area with no merged row falls back to zero counts, so an item without accounts writes
        // zeros.
        Object[] domestic = dataMap.getOrDefault(FinOrgDataAreaEnum.DOMESTIC.getValue(),
                new Object[]{FinOrgDataAreaEnum.DOMESTIC.getValue(), BigDecimal.ZERO, 0L});
        Object[] oversea = dataMap.getOrDefault(FinOrgDataAreaEnum.OVERSEA.getValue(),
                new Object[]{FinOrgDataAreaEnum.OVERSEA.getValue(), BigDecimal.ZERO, 0L});

        // Column 1 is the account count, read as a BigDecimal; column 2 is the count with the
        // interface set.
        BigDecimal domAmount = new BigDecimal(domestic[1].toString());
        BigDecimal overAmount = new BigDecimal(oversea[1].toString());

        Long domNum = Long.parseLong(domestic[2].toString());
        Long overNum = Long.parseLong(oversea[2].toString());

        // Example: domestic [D, 3, 2] and oversea [O, 1, 1] give totalaccount 4, domesticaccount
        // 3, overseaaccount 1, and dicrectaccount 3, which is the two interface counts summed.
        coData.set("totalaccount", domAmount.add(overAmount));
        coData.set("domesticaccount", domAmount);
        coData.set("overseaaccount", overAmount);
        coData.set("dicrectaccount", domNum + overNum);

    }
}
