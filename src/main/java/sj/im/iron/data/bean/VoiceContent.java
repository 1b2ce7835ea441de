package sj.im.iron.data.bean;

/**
 * 语音消息content实体
 */
public class VoiceContent {
}
