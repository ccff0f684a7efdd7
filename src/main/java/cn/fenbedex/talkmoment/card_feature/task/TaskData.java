/*
 * Plain holder for one task or sub-task. Status 0 marks an unfinished task, and subTasks nests
 * further TaskData rows under a header.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.view.View;

import java.util.ArrayList;

public class TaskData {

    public String title;
    public String subtitle = "";  // 副标题
    public String description; // 操作按钮上的文字
    public String type = ""; // 任务名称，也用来区分子任务的类型
    public int beans; // 给用户增加的聊豆数
    public int status = 0;
    public String taskId;

    public View.OnClickListener onClickListener;
    public ArrayList<TaskData> subTasks;  // 子任务列表
}
