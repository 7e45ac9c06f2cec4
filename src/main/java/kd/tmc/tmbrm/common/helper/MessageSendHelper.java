/*
 * Sends one message-center notice for a rejected evaluation task. It goes to the user in the
 * task's evaluator field, is sent in the current request user's name, and carries the task entity
 * and id as its business data.
 */
package kd.tmc.tmbrm.common.helper;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Sends the messages of the evaluation module.
 */
public class MessageSendHelper {

    private static final String TASK_ENTITY = "tmbrm_evalute_task";

    /**
     * Tells the task's evaluator that the task was rejected, with the reject opinion.
     */
    public static void sendMessage(long taskId) {
        DynamicObject task = TmcDataServiceHelper.loadSingle(taskId, TASK_ENTITY);
        MessageInfo message = new MessageInfo();
        message.setTitle(ResManager.loadKDString("评价任务被驳回", "MessageSendHelper_0", "tmc-tmbrm-business"));
        // The reject opinion comes from the task's ratifytext and fills the %s in the resource
        // text.
        message.setContent(ResManager.loadKDString("您的评价任务被驳回，驳回意见：%s", "MessageSendHelper_1",
                "tmc-tmbrm-business", task.getString("ratifytext")));
        message.setUserIds(Collections.singletonList(task.getLong("evaluator")));
        // The sender is whoever runs the reject, not the task's owner.
        message.setSenderId(RequestContext.get().getCurrUserId());
        message.setEntityNumber(TASK_ENTITY);
        message.setBizDataId(taskId);
        MessageCenterServiceHelper.sendMessage(message);
    }
}
