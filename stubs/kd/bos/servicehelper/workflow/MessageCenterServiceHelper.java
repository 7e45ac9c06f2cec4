// Stand-in for the platform: the message center; a sent message is kept as a wf_msg_message record.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /**
     * Saves one wf_msg_message record for each receiver and returns the first one's id.
     */
    public static Long sendMessage(MessageInfo messageInfo) {
        Long firstId = null;
        for (Long userId : messageInfo.getUserIds()) {
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
            message.set("title", messageInfo.getTitle());
            message.set("content", messageInfo.getContent());
            message.set("receiver", userId);
            message.set("sender", messageInfo.getSenderId());
            message.set("entitynumber", messageInfo.getEntityNumber());
            message.set("bizdataid", messageInfo.getBizDataId());
            SaveServiceHelper.save(new DynamicObject[]{message});
            firstId = firstId == null ? (Long) message.getPkValue() : firstId;
        }
        return firstId;
    }
}
