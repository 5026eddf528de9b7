/*
 * Shared program-wide values: integer codes 0 to 6 used as Message.what values for progress
 * dialogs and notifications, plus static strings for version, APK file name, platform and folder
 * name.
 */
package com.renvovia;

public class Global  
{
	
	public static final int ProgressBarClose = 0;//  关闭进度条
	public static final int ProgressBarMessage = 1;//  设置进度条消息
	public static final int ProgressBarMax = 2;//最大值
	public static final int ProgressBarNotificationInit = 3;// NOTIFICATION初始化
	public static final int ProgressBarNotificationClose = 4;// 关闭NOTIFICATION
	public static final int ProgressBarNotificationMessage = 5;// 更新NOTIFICATION
	public static final int ProgressBarNotificationMax = 6;// 总长度
	/**
	 * These four strings are not final, so any code can reassign them at runtime.
	 */
	public static String Version = "1.0";// 主程序版本信息
	public static String APKFileName = "示例客户端.apk";// apk名称
	public static String DevicePlatform = "android";// 移动设备平台
	public static String FileFolderName = "Demo_Files";// 文件夹名
	
}
