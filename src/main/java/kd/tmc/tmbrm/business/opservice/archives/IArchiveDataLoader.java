/*
 * Turns raw cooperation rows into values on each archive item's cooperation data. An
 * implementation loads rows once with loadPlainData, and one of the process methods then groups
 * them per data item. Column 0 holds the bank id, and the first getResultDataIndex columns form a
 * merge key. Rows that share a key are combined by FinOrgCoDataHelper.mergeArr, and putRowData
 * then writes the merged rows into the item's cooperation data.
 */
package kd.tmc.tmbrm.business.opservice.archives;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tmbrm.common.enums.FinOrgDataAreaEnum;
import kd.tmc.tmbrm.common.helper.FinOrgCoDataHelper;
import kd.tmc.tmbrm.common.model.FinOrgDataItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 金融机构档案 合作数据加载器
 */
public interface IArchiveDataLoader {

    /**
     * 加载原始数据
     *
     * @param param 参数
     * @return 原始行数据
     */
    List<Object[]> loadPlainData(ArchiveDataParam param);

    /**
     * 结果行数据索引，之前的列组成唯一键
     *
     * @return 结果行数据索引
     */
    int getResultDataIndex();

    /**
     * 银行原始数据转本地金融机构档案
     */
    void putRowData(DynamicObject dataItem, Map<String, Object[]> dataMap);

    /**
     * 处理原始数据分国内、海外
     * @param dataItems 逐条数据
     * @param origin 初次加载的数据
     */
    default void processByArea(List<FinOrgDataItem> dataItems, List<Object[]> origin) {
        //数据分区
        Map<Long, List<Object[]>> areaMap = origin.stream().collect(Collectors.groupingBy(this::getBankId));
        // 合并数据
        for (FinOrgDataItem dataItem : dataItems) {
            // One map per item, keyed by getDataUniqKey, so rows of different items are never
            // merged together.
            Map<String, Object[]> rowMap = new HashMap<>(16);
            // Each domestic bank's rows get column 0 replaced by the domestic area value. Rows of
            // all the item's domestic banks that agree on the other key columns therefore fold
            // into one row.
            for (Long bank : dataItem.getDomesticIds()) {
                List<Object[]> bankRows = areaMap.get(bank);
                if (CollectionUtils.isEmpty(bankRows)) {
                    continue;
                }
                itemBankMerge(FinOrgDataAreaEnum.DOMESTIC.getValue(), rowMap, bankRows, this::getDataUniqKey);
            }
            for (Long bank : dataItem.getOverseaIds()) {
                List<Object[]> bankRows = areaMap.get(bank);
                if (CollectionUtils.isEmpty(bankRows)) {
                    continue;
                }
                itemBankMerge(FinOrgDataAreaEnum.OVERSEA.getValue(), rowMap, bankRows, this::getDataUniqKey);
            }
            putRowData(dataItem.getCoData(), rowMap);
        }
    }


    /**
     * 处理原始数据不分国内、海外
     * @param dataItems 逐条数据
     * @param origin    初次加载的数据
     */
    default void processAllArea(List<FinOrgDataItem> dataItems, List<Object[]> origin) {
        //不分国内海外
        for (FinOrgDataItem dataItem : dataItems) {
            Map<String, Object[]> rowMap = new HashMap<>(16);
            // A null area leaves column 0 as loaded, and each item merges the whole origin list,
            // not only the rows of its own banks.
            itemBankMerge(null, rowMap, origin, this::getDataUniqKey);
            putRowData(dataItem.getCoData(), rowMap);
        }

    }

    /**
     * 处理原始数据不分国内、海外，按逐条数据的银行取数
     * Column 0 holds the bank id; each item receives the rows of its own banks, less that column.
     * @param dataItems 逐条数据
     * @param origin    初次加载的数据
     */
    default void processOwnBankArea(List<FinOrgDataItem> dataItems, List<Object[]> origin) {
        for (FinOrgDataItem dataItem : dataItems) {
            Collection<Long> banks = FinOrgCoDataHelper.getAllBank(Collections.singletonList(dataItem));
            // Keeps the rows of this item's banks and drops the bank column, so the key starts at
            // the next column. Example: [7, D, Y, cur, 100, 0] becomes [D, Y, cur, 100, 0].
            processAllArea(Collections.singletonList(dataItem), origin.stream()
                    .filter(t -> banks.contains(getBankId(t))).map(t -> Arrays.copyOfRange(t, 1, t.length))
                    .collect(Collectors.toList()));
        }
    }

    default Long getBankId(Object[] data) {
        // Column 0 is read through toString, so a null there throws NullPointerException and
        // non-numeric text throws NumberFormatException.
        return Long.parseLong(data[0].toString());
    }


    /**
     * Builds a new array, leaving the loaded row unchanged for other items that read the same
     * list.
     */
    default Object[] itemAreaMap(String areaValue, Object[] row) {
        Object[] data = new Object[row.length];
        //首列替换为区域值
        data[0] = areaValue;
        System.arraycopy(row, 1, data, 1, row.length - 1);
        return data;
    }

    default String getDataUniqKey(Object[] data) {
        // Joins the string forms of columns 0 up to getResultDataIndex minus one with ':'. With
        // index 3, the row [D, Y, cur, 100, 0] gives the key D:Y:cur.
        return IntStream.range(0, getResultDataIndex()).boxed().map(t -> data[t].toString()).collect(Collectors.joining(":"));
    }


    /**
     * Rows are taken in list order. A row whose key is already in rowMap is combined with the
     * stored row by mergeArr, which also receives getResultDataIndex, and the result replaces the
     * stored row.
     */
    default void itemBankMerge(String areaValue, Map<String, Object[]> rowMap, List<Object[]> dataList, Function<Object[], String> keyFun) {
        for (Object[] data : dataList) {
            if (null != areaValue) {
                data = itemAreaMap(areaValue, data);
            }
            String key = keyFun.apply(data);
            Object[] row = rowMap.get(key);
            if (null != row) {
                data = FinOrgCoDataHelper.mergeArr(row, data, getResultDataIndex());
            }

            rowMap.put(key, data);
        }
    }

}
