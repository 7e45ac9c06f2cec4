package kd.tmc.tmbrm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tmbrm.common.enums.FinOrgDateScopeEnum;
import kd.tmc.tmbrm.common.model.FinOrgDataItem;

/**
 * Helpers for generating the cooperation data of financial institution archives.
 */
public class FinOrgCoDataHelper {

    /**
     * The id of the country numbered "CN", or null when there is none.
     */
    public static Long getChinaId() {
        DynamicObject country = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "id",
                new QFilter[]{new QFilter("number", "=", "CN")});
        return country == null ? null : country.getLong("id");
    }

    /**
     * A work item for one archive: a new cooperation data bill for the bank and view, and the
     * bank's branches, domestic when their country is China and oversea otherwise.
     */
    public static FinOrgDataItem initFinOrgData(DynamicObject finorg, Long chinaId, Long orgViewId) {
        DynamicObject coData = BusinessDataServiceHelper.newDynamicObject("tmbrm_finorg_codata");
        coData.set("finorg", finorg);
        coData.set("orgview", orgViewId);
        // 按国家区分国内、海外分支行
        DynamicObjectCollection branches = QueryServiceHelper.query("bd_finorginfo", "id,country",
                new QFilter[]{new QFilter("bank_cate", "=", finorg.getPkValue())});
        List<Long> domesticIds = new ArrayList<>(branches.size());
        List<Long> overseaIds = new ArrayList<>(branches.size());
        for (DynamicObject branch : branches) {
            if (chinaId != null && chinaId == branch.getLong("country")) {
                domesticIds.add(branch.getLong("id"));
            } else {
                overseaIds.add(branch.getLong("id"));
            }
        }
        return new FinOrgDataItem(orgViewId, coData, domesticIds, overseaIds);
    }

    /**
     * The branch ids of all items, domestic and oversea.
     */
    public static Collection<Long> getAllBank(Collection<FinOrgDataItem> items) {
        return items.stream()
                .flatMap(t -> Stream.concat(t.getDomesticIds().stream(), t.getOverseaIds().stream()))
                .collect(Collectors.toSet());
    }

    /**
     * A copy of data whose columns from index on hold the sums of both rows. Two whole numbers
     * give a Long, anything else a BigDecimal.
     */
    public static Object[] mergeArr(Object[] row, Object[] data, int index) {
        Object[] res = Arrays.copyOf(data, data.length);
        for (int i = index; i < res.length; i++) {
            res[i] = add(row[i], data[i]);
        }
        return res;
    }

    /**
     * For each field the expression giving it in ten-thousands: "field / 10000".
     */
    public static String[] calcFieldExpress(String[] fields) {
        return Arrays.stream(fields).map(t -> t + " / 10000").toArray(String[]::new);
    }

    /**
     * Field within the scope's year, from 1 January 00:00 to 31 December 23:59:59.999; for YEAR the
     * end is the data time.
     */
    public static QFilter getDateFilter(String field, FinOrgDateScopeEnum scope, Date dataTime) {
        Date[] range = getYearRange(scope, dataTime);
        return new QFilter(field, ">=", range[0]).and(new QFilter(field, "<=", range[1]));
    }

    /**
     * One {scope value, start, end} per scope. Year scopes cover the dates of getDateFilter;
     * CURRENT covers the day of the data time, from 00:00 to 23:59:59.999.
     */
    public static List<Object[]> getTdaDateListParam(Date dataTime, FinOrgDateScopeEnum[] scopes) {
        List<Object[]> resList = new ArrayList<>(scopes.length);
        for (FinOrgDateScopeEnum scope : scopes) {
            Date[] range = FinOrgDateScopeEnum.CURRENT == scope ? getDayRange(dataTime) : getYearRange(scope, dataTime);
            resList.add(new Object[]{scope.getValue(), range[0], range[1]});
        }
        return resList;
    }

    private static Date[] getYearRange(FinOrgDateScopeEnum scope, Date dataTime) {
        int year = DateUtils.getYear(dataTime);
        if (FinOrgDateScopeEnum.LAST_YEAR == scope) {
            year = year - 1;
        } else if (FinOrgDateScopeEnum.YEAR_BEFORE_LAST == scope) {
            year = year - 2;
        }
        Date start = DateUtils.getYearFirst(year);
        Date end = FinOrgDateScopeEnum.YEAR == scope ? dataTime : new Date(DateUtils.getYearFirst(year + 1).getTime() - 1);
        return new Date[]{start, end};
    }

    private static Date[] getDayRange(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.DATE, 1);
        return new Date[]{start, new Date(calendar.getTimeInMillis() - 1)};
    }

    private static Object add(Object a, Object b) {
        if (isWhole(a) && isWhole(b)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return toDecimal(a).add(toDecimal(b));
    }

    private static boolean isWhole(Object value) {
        return value instanceof Long || value instanceof Integer;
    }

    private static BigDecimal toDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
