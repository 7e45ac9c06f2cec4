package kd.tmc.tmbrm.mservice.eval;

import java.util.List;

/**
 * Keeps the evaluation reports of schedules, one report per schedule.
 */
public interface IEvalReportService {

    /**
     * Makes a report waiting for check for each schedule of the tasks whose tasks are all audited.
     * The given tasks count as audited.
     *
     * @param taskIds 正在审核的评价任务id
     */
    void genEvalReport(List<Long> taskIds);

    /**
     * Deletes the reports of the tasks' schedules.
     *
     * @param taskIds 评价任务id
     */
    void deleteEvalReport(List<Long> taskIds);
}
