package cn.fenbedex.talkmoment.framework.push;

public class WaGuardInnerService extends WaGrayInnerService {

}
