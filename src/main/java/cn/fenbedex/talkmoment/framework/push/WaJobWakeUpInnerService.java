package cn.fenbedex.talkmoment.framework.push;

public class WaJobWakeUpInnerService extends WaGrayInnerService {

}
