/*
 * Builds the deposit rows of a financial-institution archive from two sources: cash fund amounts
 * per bank and fund type, and investment income and average principal per bank and investment
 * type. loadAmount joins fund data from CashFundsCommonHelper to the requested banks. loadRate
 * asks InvestCommonHelper for investment data restricted by two filters that reach back ten years
 * from the data time. Both methods append to one list of six-slot rows (bank, type, base currency,
 * amount, expected income, average principal), each filling only its own amount slots, and
 * putRowData writes that layout into depositentry.
 */
package kd.tmc.tmbrm.business.opservice.archives.loader;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.CashFundsCommonHelper;
import kd.tmc.fbp.common.helper.InvestCommonHelper;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tmbrm.business.opservice.archives.ArchiveDataParam;
import kd.tmc.tmbrm.business.opservice.archives.IArchiveDataLoader;
import kd.tmc.tmbrm.common.enums.FinOrgDateScopeEnum;
import kd.tmc.tmbrm.common.helper.FinOrgCoDataHelper;

import org.apache.commons.lang3.StringUtils;

public class FinOrgDepositLoader implements IArchiveDataLoader {

    private static final Log logger = LogFactory.getLog(FinOrgDepositLoader.class);

    /**
     * These are the investment types passed to the deposit filter; finance is left out here but
     * still has a code in INVEST_CODE_MAP.
     */
    private static final List<String> INVEST_TYPE_LIST = Arrays.asList(
            InvestTypeEnum.notice.getValue(), InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());

    private static final String[] AMOUNT_FIELD = new String[]{"amount"};

    private static final String[] UNIT_AMOUNT = FinOrgCoDataHelper.calcFieldExpress(AMOUNT_FIELD);

    /**
     * Both columns are rescaled together by updateFields, using the expressions in UNIT_FIELD
     * paired by position.
     */
    private static final String[] RATE_FIELD = new String[]{"expectprofit", "avgprinciple"};

    private static final String[] UNIT_FIELD = FinOrgCoDataHelper.calcFieldExpress(RATE_FIELD);

    /**
     * These codes are written to the type slot of rate rows; any investtype not listed here is
     * dropped in loadRate.
     */
    private static final Map<String, String> INVEST_CODE_MAP = ImmutableMap.<String, String>builder()
            .put(InvestTypeEnum.notice.getValue(), "1")
            .put(InvestTypeEnum.fixed.getValue(), "2")
            .put(InvestTypeEnum.structure.getValue(), "3")
            .put(InvestTypeEnum.huge.getValue(), "4")
            .put(InvestTypeEnum.finance.getValue(), "5")
            .put("balance", "0")
            .build();

    @Override
    public List<Object[]> loadPlainData(ArchiveDataParam param) {
        logger.info("start load data " + this.getClass().getName());
        List<Object[]> resList = new ArrayList<>(10);

        // Amount rows are appended before rate rows, and the list is not merged here, so the same
        // bank can appear in rows from both sources.
        loadAmount(param, resList);
        loadRate(param, resList);

        return resList;
    }

    @Override
    public int getResultDataIndex() {
        // Position 3 of each row array holds the deposit amount.
        return 3;
    }

    @Override
    public void putRowData(DynamicObject coData, Map<String, Object[]> dataMap) {
        // Existing entries are cleared first, so the entry list is rebuilt wholly from dataMap
        // values. Keys are ignored, and each value needs six elements.
        DynamicObjectCollection list = coData.getDynamicObjectCollection("depositentry");
        list.clear();
        for (Object[] row : dataMap.values()) {
            DynamicObject data = list.addNew();
            int i = 0;
            data.set("depositarea", row[i++]);
            data.set("deposittype", row[i++]);
            data.set("depocurrency", row[i++]);
            data.set("depositamount", row[i++]);
            data.set("depositincome", row[i++]);
            data.set("depositavgamount", row[i]);
        }
    }

    /**
     * Fund rows are requested per organisation, with the base currency and view id. The bank list
     * becomes a one-column Long data set so the fund rows can be joined against it on bank.
     */
    private void loadAmount(ArchiveDataParam param, List<Object[]> resList) {
        CashFundsRequest request = new CashFundsRequest(FinOrgDepositLoader.class.getName(), param.getAllOrgIds(), false, param.getDataTime(), param.getBaseCurrency(), param.getViewId());
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"bank"}, new DataType[]{DataType.LongType});
        CollectionInput inputs = new CollectionInput(rowMeta,
                param.getAllBank().stream().map(t -> new Object[]{t}).collect(Collectors.toList()));
        // Rescaling runs before grouping, and amounts are then summed per bank and fund type. No
        // currency column is kept, so each row is labelled with the base currency.
        try (DataSet bankDataSet = Algo.create(FinOrgDepositLoader.class.getName()).createDataSet(new Input[]{inputs});
             DataSet fundDataSet = CashFundsCommonHelper.getFundDatas(request);
             DataSet bankSet = fundDataSet.join(bankDataSet).on("bank", "bank").select(new String[]{"fundtype", "amount"}, new String[]{"bank"}).finish();
             DataSet unitSet = bankSet.updateFields(AMOUNT_FIELD, UNIT_AMOUNT).groupBy(new String[]{"bank", "fundtype"}).sum("amount").finish()) {
            for (Row row : unitSet) {
                // fundtype is stored as is in the type slot, unlike rate rows, which get a code
                // from INVEST_CODE_MAP.
                resList.add(new Object[]{row.get("bank"), row.get("fundtype"), param.getBaseCurrency(), row.get("amount"), BigDecimal.ZERO, BigDecimal.ZERO});
            }
        }
    }

    private void loadRate(ArchiveDataParam param, List<Object[]> resList) {
        // The date list covers only the CURRENT scope, while the two filters select records by
        // interest or value date and clear date over a ten-year window.
        InvestRequest request = new InvestRequest(FinOrgDepositLoader.class.getName(),
                param.getDataTime(), param.getBaseCurrency(), param.getViewId(),
                FinOrgCoDataHelper.getTdaDateListParam(param.getDataTime(), new FinOrgDateScopeEnum[]{FinOrgDateScopeEnum.CURRENT}),
                getFinSubscribeFilter(param),
                getDepositFilter(param));
        // expectrate is treated as a percentage: a rate of 3 on an avgprinciple of 1,000,000 gives
        // an expectprofit of 30,000, computed per record before summing per bank and investtype.
        try (DataSet investDataSet = InvestCommonHelper.getAllViewData(request)
                .updateFields(new String[]{"expectprofit"}, new String[]{"expectrate * avgprinciple / 100"})
                .groupBy(new String[]{"bank", "investtype"}).sum("expectprofit").sum("avgprinciple").finish();
             DataSet unitSet = investDataSet.updateFields(RATE_FIELD, UNIT_FIELD)) {
            for (Row row : unitSet) {
                String investtype = INVEST_CODE_MAP.get(row.get("investtype"));
                // Types absent from INVEST_CODE_MAP give null and are skipped.
                if (StringUtils.isBlank(investtype)) {
                    continue;
                }
                resList.add(new Object[]{row.get("bank"), investtype, param.getBaseCurrency(), BigDecimal.ZERO, row.getBigDecimal("expectprofit"), row.getBigDecimal("avgprinciple")});
            }
        }
    }

    /**
     * Selects audited deposit records of the listed types, for the requested organisations and
     * banks, whose intdate and cleardate overlap the window.
     */
    private QFilter getDepositFilter(ArchiveDataParam param) {
        // 当前日期年份
        int year = DateUtils.getYear(param.getDataTime());
        // 倒推十年
        int beginYear = year - 10;
        // 筛选起始日期，十年前年初
        Date queryStartDate = DateUtils.getYearFirst(beginYear);
        // 筛选截止日期， 当前时间
        Date queryEndDate = param.getDataTime();

        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        filter.and("investvarieties.investtype", "in", INVEST_TYPE_LIST);
        // Records still in subscription are excluded.
        filter.and("bizstatus", "!=", "subscribe_ing");
        // 过滤交易通道
        appendTradeChannelFilter(filter);
        // 起息日在查询时间段内
        filter.and(getDateFilter(queryStartDate, queryEndDate, "intdate"));
        filter.and("org", "in", param.getAllOrgIds());
        filter.and("finorginfo.id", "in", param.getAllBank());
        return filter;
    }

    /**
     * Uses the same window as getDepositFilter, but for subscription records keyed on valuedate
     * and finservicestatus, with no type restriction and with the organisation matched through
     * org.id.
     */
    private QFilter getFinSubscribeFilter(ArchiveDataParam param) {
        // 当前日期年份
        int year = DateUtils.getYear(param.getDataTime());
        // 倒推十年
        int beginYear = year - 10;
        // 筛选起始日期，十年前年初
        Date queryStartDate = DateUtils.getYearFirst(beginYear);
        // 筛选截止日期， 当前时间
        Date queryEndDate = param.getDataTime();

        // 单据状态：已审核
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());

        filter.and("finservicestatus", "!=", "subscribe_ing");
        // 过滤交易通道
        appendTradeChannelFilter(filter);
        // 起息日在查询时间段内
        filter.and(getDateFilter(queryStartDate, queryEndDate, "valuedate"));
        filter.and("org.id", "in", param.getAllOrgIds());
        filter.and("finorginfo.id", "in", param.getAllBank());
        return filter;
    }


    /**
     * Keeps records that started by the end date and had not cleared by the start. With a window
     * starting on the first day of year Y-10, a record cleared exactly on that day fails the
     * strict > and is dropped. A record with no clear date passes as long as its start is not
     * after the end.
     */
    private static QFilter getDateFilter(Date queryStartDate, Date queryEndDate, String intdateName) {
        String cleardateName = "cleardate";
        // 起息日不晚于截止日期
        QFilter dateFilter = new QFilter(intdateName, "<=", queryEndDate);
        // 有效投资：清算日期为空或晚于起始日期
        QFilter clearDateFilter = QFilter.isNull(cleardateName).or(new QFilter(cleardateName, ">", queryStartDate));
        dateFilter = dateFilter.and(clearDateFilter);
        return dateFilter;
    }

    /**
     * Online trades count only when bebankstatus equals the TS status value, offline trades always
     * count, and any other channel value fails.
     */
    private static void appendTradeChannelFilter(QFilter qFilter) {
        // 线上通道需满足银企状态条件，或为线下通道
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ?)",
                new Object[]{"online", BeBillStatusEnum.TS.getValue(), "offline"});
        // The condition is ANDed onto the caller's filter; nothing is returned.
        qFilter.and(channelFilter);
    }
}
