// Stand-in for the treasury library: the base of the module's validators; the host reads the messages they record.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    private final List<Tuple<ExtendedDataEntity, String>> messages = new ArrayList<>();

    /**
     * The fields the validator reads; a new list the subclass may add to.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(Tuple.create(dataEntity, message));
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message);
    }

    /**
     * Every message recorded so far, against its bill.
     */
    public List<Tuple<ExtendedDataEntity, String>> getMessages() {
        return messages;
    }
}
