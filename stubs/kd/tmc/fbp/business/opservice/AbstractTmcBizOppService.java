// Stand-in for the treasury library: the base of the module's operation services, called by the host.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    /**
     * The fields the service reads; a new list the subclass may add to.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }
}
