package com.pelrito.stbsdk;

import java.util.Date;

/**
 * STBSDK的公共接口<br>
 * 区域编号约定如下：<br>
 * STBSDK.STB_REGION_LEFT_UPPER_OUT 0<br>
 * STBSDK.STB_REGION_LEFT_DOWN_OUT 1<br>
 * STBSDK.STB_REGION_FRONT_UPPER_OUT 2<br>
 * STBSDK.STB_REGION_FRONT_DOWN_OUT 3<br>
 * STBSDK.STB_REGION_RIGHT_UPPER_OUT 4<br>
 * STBSDK.STB_REGION_RIGHT_DOWN_OUT 5<br>
 * STBSDK.STB_REGION_LEFT_UPPER_IN 6<br>
 * STBSDK.STB_REGION_LEFT_DOWN_IN 7<br>
 * STBSDK.STB_REGION_FRONT_UPPER_IN 8<br>
 * STBSDK.STB_REGION_FRONT_DOWN_IN 9<br>
 * STBSDK.STB_REGION_RIGHT_UPPER_IN 10<br>
 * STBSDK.STB_REGION_RIGHT_DOWN_IN 11<br>
 * STBSDK.STB_REGION_LEFT_UPPER_CHEW 12<br>
 * STBSDK.STB_REGION_LEFT_DOWN_CHEW 13<br>
 * STBSDK.STB_REGION_RIGHT_UPPER_CHEW 14<br>
 * STBSDK.STB_REGION_RIGHT_DOWN_CHEW 15<br>
 */
public interface STBSDK {

	/**
	 * Error codes returned by STBInit and STBReconnect and stored in DetectResult; 0 is success
	 * and every other value names one failure, so callers should compare against these constants
	 * rather than literals.
	 */
	final static int STB_SUCCESS = 0; //operation success
	final static int STB_ERR_BLE_NOT_EXIST = 1;//no bluetooth device
	final static int STB_ERR_NULL_POINTER = 2;//null pointer
	final static int STB_ERR_INVALID_PARA = 3;//invalid parameter
	final static int STB_ERR_NOT_MOVEMENT = 4;//no brushing action
	final static int STB_ERR_OTHERS = 5;//other errors
	final static int STB_ERR_BLE_NOT_SUPPORT = 6;//bluetooth not supported
    final static int STB_ERR_BLE_NOT_TURNING_ON = 7;//bluetooth is not turning on
    final static int STB_ERR_REGION_NOT_MATCH = 8;//brushing region not right
    final static int STB_ERR_NOT_STANDARD = 9;//not standard brushing
    final static int STB_ERR_MOVE_TOO_FAST = 10;//moving too fast

    /**
     * Region IDs run contiguously from 0 to 15 in the order listed in the class comment; outer,
     * inner and chewing surfaces each form one block.
     */
    final static int STB_REGION_LEFT_UPPER_OUT = 0;//左上外
    final static int STB_REGION_LEFT_DOWN_OUT = 1;//左下外
    final static int STB_REGION_FRONT_UPPER_OUT = 2;//前上外
    final static int STB_REGION_FRONT_DOWN_OUT = 3;//前下外
    final static int STB_REGION_RIGHT_UPPER_OUT = 4;//右上外
    final static int STB_REGION_RIGHT_DOWN_OUT = 5;  //右下外
    final static int STB_REGION_LEFT_UPPER_IN = 6;//左上内
    final static int STB_REGION_LEFT_DOWN_IN = 7;//左下内
    final static int STB_REGION_FRONT_UPPER_IN = 8;//前上内
    final static int STB_REGION_FRONT_DOWN_IN = 9;//前下内
    final static int STB_REGION_RIGHT_UPPER_IN = 10;//右上内
    final static int STB_REGION_RIGHT_DOWN_IN = 11;//右下内
    final static int STB_REGION_LEFT_UPPER_CHEW = 12;  //左上咀嚼
    final static int STB_REGION_LEFT_DOWN_CHEW = 13;   //左下咀嚼
    final static int STB_REGION_RIGHT_UPPER_CHEW = 14; //右上咀嚼
    final static int STB_REGION_RIGHT_DOWN_CHEW = 15;  //右下咀嚼
    /**
     * The highest valid region ID, not a count: there are STB_REGION_MAX + 1 = 16 regions, so
     * loops should use <=.
     */
    final static int STB_REGION_MAX = 15;

    /**
     * Selector values for which sensor data drives detection; they share the numbers 0 to 2 with
     * other constant groups, so keep them apart from error and region codes.
     */
    final static int STB_USE_4_POSTURE = 0; //四个方向的姿态信息
    final static int STB_USE_MAG = 1; //地磁信息
    final static int STB_USE_GYRO = 2;    //陀螺信息

    /**
     * Default seconds per region. It holds 13 entries while there are 16 region IDs, so indexing
     * it by region ID 13 to 15 throws ArrayIndexOutOfBoundsException. The sum of the entries is
     * 3*12 + 10*10 = 136 seconds.
     */
    int[] DEFAULT_REGION_SECS = {12,12,12,10,10,10,10,10,10,10,10,10,10};

	/**
     * 关闭SDK，必选 <br>
     * 在不使用SDK时，释放蓝牙资源
     */
	void STBClose();

	/**
	 * STB打印二维码
     *
	 * @param p_brushId 刷品的ID，由人为指定
	 */
	void STBPrintQRCode(String p_brushId);

    //****SDK刷头基础功能开始*****************************************************************************************************

	/**
	 * 设置刷头的ID，必须在STBInit()和STBReconnect()之后立即调用 必选
	 *
	 * @param p_brushId 刷头的ID
	 */
	void setTbID(String p_brushId);
    /**
     * Returns the ID last set through setTbID; the invalid implementation returns null.
     */
    String STBGetBrushID();

    /**
     * 设置用户的ID，必须在STBInit()或STBReconnect()之后立即调用 必选
     * 和setTbID在一个流程上面。分2步做：
     * 1. setTbID
     * 2. setUserID
     *
     * @param p_userId 用户的ID
     */
    void setUserID(String p_userId);

	/**
     * 初始化BLE(蓝牙)，连接刷头，该函数会扫描BLE设备，找到刷头则连接 必选
	 * @return 0表示成功，其它数字代表不同错误，参见SDK错误列表。
	 */
	int STBInit();

    /**
     * 重新连接刷头
     * @return 0表示成功，其它数字代表不同错误，参见SDK错误列表。
     */
    int STBReconnect();

    /**
     * 检测BLE设备状态<br>
     * 检测蓝牙在系统设置中是否正常打开 可选
     * @return true，蓝牙设备正常，false, 蓝牙设备关闭.
     * <br>返回false时，程序可以启动系统蓝牙打开设置界面，具体启动代码如下：
     * <code>Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
     * startActivityForResult(intent, REQUEST_ENABLE_BT);</code><br>
     * REQUEST_ENABLE_BT是个常量，自定义一下就行了，比如15。检查是否成功的代码为：<br>
     * <code>
     * protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     *  super.onActivityResult(requestCode, resultCode, data);
     *  if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK){
     *      Log.d(TAG,"area card Activity:onActivityResult(REQUEST_ENABLE_BT OK)");
     *  }
     *  else {
     *      Log.d(TAG,"area card Activity:onActivityResult(REQUEST_ENABLE_BT failed.)");
     *  }
     * }</code>
     */
    boolean  STBBluetoothCheck();
    //****SDK刷头基础功能结束****************************************************************************************************

    //****其他基础功能*******************************************************************************************************
    /**
     * 获取刷头的电量 必选
     * @return 刷头的电量
     */
    short STBGetVoltage();

   /**
	 * 获取刷头的硬件版本号  必选
	 * @return String 刷头的硬件版本号，例如："V2.01"
	 */
	String STBGetHWVersion();

    /**
     * 获取刷头的固件版本号  必选
     * @return String 刷头的固件版本号，例如："V2.01"
     */
    String STBGetFWVersion();
    //****其他基础功能结束****************************************************************************************************

	//****刷牙智能检测功能开始*****************************************************************************************************

	/**
	 * 测试sdk是否正确引入
	 * @return 测试结果字符串
	 */
	String testUnity();

    /**
     * 获取刷头检测到的力度
     * @return 力度
     */
    double STBGetForce();

    /**
     * 实时侦测牙刷所在区域 必选
     * @param p_regionID 区域ID
     * @return DetectResult 区域判断成功or失败，如果是失败了，还需要看看具体是什么原因
     */
    DetectResult STBRegionDetect_qimeng(int p_regionID);

    /**
     * 检测牙刷是否在指定区域
     * @param p_regionID 区域ID
     * @return DetectResult 区域判断成功or失败，如果是失败了，还需要看看具体是什么原因
     */
    DetectResult STBRegionDetect(int p_regionID);

    /**
     * 区域检测的增强版本
     * @param p_regionID 区域ID
     * @return DetectResult 区域判断成功or失败，如果是失败了，还需要看看具体是什么原因
     */
    DetectResult STBRegionDetect_advanced(int p_regionID);

    /**
     * 游戏开始
     */
    void notifyGameStart();

    /**
     * @return true, 前牙已经接触牙齿。
     * false，前牙没有接触牙齿
     */
    boolean STBFrontTeethDetect();

    /**
     * 实时侦测牙刷动作
     * @return DetectResult 动作的判断结果
     */
    DetectResult STBActionDetect();

    /**
     * Raw accelerometer samples; may be null, as it is in the invalid implementation, so check
     * before indexing.
     */
    double[] getAcceleroArray();

    /**
     * 上传刷牙记录
     * @param p_brushId 刷头ID
     * @param p_userId 用户ID
     * @param p_dateofcreation 刷牙时刻
     * @param p_activities 刷牙的活动ID
     * @param p_gameType 刷牙过的游戏类型
     */
	void STBUploadBrushRecord(String p_brushId,
                              String p_userId,
                              Date p_dateofcreation,
                              String p_activities,
                              int p_gameType); 
    
    /**
     * Extended upload carrying game progress and debug text alongside the basic record; the fields
     * after p_gameType add to what STBUploadBrushRecord sends.
     */
    void STBUploadBrushRecordWithMoreInfo(String p_brushId,
            String p_userId,
            Date p_dateofcreation,
            String p_activities,
            int p_gameType,
            int p_hour,
            int  p_starCount,
            String p_jiangzhang,
            String p_baoxiangjilu,
            int p_gameLevel,
            int  p_brushduration,   //刷的时长
            int  p_uploadMode,      //上传模式
            String p_deviceType,    //游戏类型，游戏名称
			String p_debugInfo      //debug信息
	);

	//保卫城堡单独的数据上传接口
    void STBUploadBrushRecord_defendcastle(
            String p_userId,
            Date p_dateofcreation,
            String p_activities,
            int p_hour,
            String p_medal,
            int  p_brushduration,   //刷的时长
            String p_deviceType,    //游戏类型，游戏名称
            String p_debugInfo      //debug信息
    );

    //****刷牙智能检测功能结束****************************************************************************************************
    //****游戏配置参数相关功能开始*****************************************************************************************************

    /**
     * 获取指定区域的刷牙时间设置
     * @param p_regionId 区域ID
     * @param p_brushId 刷头ID
     * @param p_userId 用户ID
     * @return 该区域的刷牙时间
     */
    int STBGetRegionTimeSetting(int p_regionId, String p_brushId, String p_userId);

    /**
     * 获取所有区域的刷牙时间设置
     * @param p_brushId 刷头ID
     * @param p_userId 用户ID
     * @return 各区域的刷牙时间数组
     */
    int[] STBGetAllRegionTimeSetting(String p_brushId, String p_userId);

    /**
     * 获取所有区域的刷牙时间设置
     * @return 各区域的刷牙时间数组
     */
    int[] STBGetAllRegionTimeSetting();

    /**
     * 设置推荐的区域时间
     */
    void setRecommendedRegionTime();

    //****游戏配置参数相关功能结束****************************************************************************************************

    //****游戏保存本地记录相关功能开始****************************************************************************************************
    /**
     * 处理宝箱相关的数据，结果通过STBGetDataForBaoxiang()取出。
     */
    void STBProcessDataForBaoxiang();

    /**
     * @return 将从STBProcessDataForBaoxiang产生的数据作为结果，拿出来给使用者。
     */
    String STBGetDataForBaoxiang();

    /**
     * 获取本地记录的数据
     * @return 本地记录数据
     */
    String[] getDataForLocalRecord();

    /**
     * 处理需要保存到本地记录的数据
     */
    void processDataForLocalRecord();
    //****游戏保存本地记录相关功能结束****************************************************************************************************
}
