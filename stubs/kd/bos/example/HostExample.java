// Stand-in for the platform: plays the platform's part for one run of the cooperation-data generation.
package kd.bos.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves a bank, two branches of it (one in China, one abroad), an org view with one organization,
 * bank accounts and transactions of that organization and an archive; runs gencodata on the
 * archive and prints the cooperation data saved.
 */
public class HostExample {

    public static void main(String[] args) {
        DynamicObject currency = save("bd_currency", "id", 1L, "number", "CNY");
        DynamicObject china = save("bd_country", "number", "CN");
        DynamicObject abroad = save("bd_country", "number", "SG");
        DynamicObject bank = save("bd_bankcate", "number", "B01", "name", "Example Bank");
        DynamicObject domestic = save("bd_finorginfo", "number", "B01-01", "name", "Example Bank Shanghai", "bank_cate", bank, "country", china);
        DynamicObject oversea = save("bd_finorginfo", "number", "B01-02", "name", "Example Bank Singapore", "bank_cate", bank, "country", abroad);
        DynamicObject view = save("bos_org_viewschema", "number", "V01");
        DynamicObject org = save("bos_org", "number", "ORG01");
        save("bos_org_structure", "view", view, "org", org);
        save("am_accountbank", "bank", domestic, "isvirtual", false, "issetbankinterface", true, "createorg", org);
        save("am_accountbank", "bank", domestic, "isvirtual", false, "issetbankinterface", false, "createorg", org);
        save("am_accountbank", "bank", oversea, "isvirtual", false, "issetbankinterface", true, "createorg", org);
        save("am_accountbank", "bank", oversea, "isvirtual", true, "issetbankinterface", false, "createorg", org);
        Date today = new Date();
        save("bei_transdetail", "bank", domestic, "company", org, "bizdate", today, "currency", currency,
                "creditamount", new BigDecimal("250000"), "debitamount", BigDecimal.ZERO);
        save("bei_transdetail", "bank", domestic, "company", org, "bizdate", today, "currency", currency,
                "creditamount", BigDecimal.ZERO, "debitamount", new BigDecimal("80000"));
        save("bei_transdetail", "bank", oversea, "company", org, "bizdate", today, "currency", currency,
                "creditamount", new BigDecimal("40000"), "debitamount", BigDecimal.ZERO);
        DynamicObject archive = save("tmbrm_finorg_archives", "billno", "DA-0001", "billstatus", "C", "finorg", bank, "orgview", view);

        OperationResult result = OperationServiceHelper.executeOperate("gencodata", "tmbrm_finorg_archives",
                new Object[]{archive.getPkValue()}, OperateOption.create());
        System.out.println("gencodata succeeded: " + result.isSuccess());
        for (DynamicObject coData : BusinessDataServiceHelper.load("tmbrm_finorg_codata", "id",
                new QFilter("finorg", "=", bank.getPkValue()).toArray())) {
            System.out.println("accounts: total " + coData.get("totalaccount") + ", domestic " + coData.get("domesticaccount")
                    + ", oversea " + coData.get("overseaaccount") + ", with bank interface " + coData.get("dicrectaccount"));
            for (DynamicObject row : coData.getDynamicObjectCollection("settleentry")) {
                System.out.println("settlement: area " + row.get("settlearea") + ", year scope " + row.get("yearscope")
                        + ", in " + row.getBigDecimal("inamount").toPlainString() + " (" + row.get("innum") + ")"
                        + ", out " + row.getBigDecimal("outamount").toPlainString() + " (" + row.get("outnum") + ")"
                        + ", in ten-thousands of the currency");
            }
        }
    }

    private static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            object.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
