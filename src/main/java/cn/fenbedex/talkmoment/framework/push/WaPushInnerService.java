package cn.fenbedex.talkmoment.framework.push;

public class WaPushInnerService extends WaGrayInnerService {

}
