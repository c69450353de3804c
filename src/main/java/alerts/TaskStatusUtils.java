package alerts;

/** Notification titles for task statuses that the user is told about. */
public abstract class TaskStatusUtils {
    /**
     * The title for a thread whose status changed into completed or needsAttention. A thread seen
     * for the first time, an unchanged status and any other status give null.
     */
    public static String transitionAlertTitle(String previous, String status) {
        if (previous == null || previous.equals(status)) return null;
        return eventAlertTitle(status);
    }

    /** The title for a task event's status, or null when it is not one to alert on. */
    public static String eventAlertTitle(String status) {
        if ("completed".equals(status)) return "任务已完成";
        if ("needsAttention".equals(status)) return "任务需要你处理";
        return null;
    }
}
