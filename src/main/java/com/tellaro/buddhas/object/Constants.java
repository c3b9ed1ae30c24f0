/*
 * Holds the app's shared constants: relative server API paths as public static final strings, some
 * length limits, a click interval in milliseconds, an authority string and a crash-log directory
 * path that is built when the class initializes. The string and int literals are compile-time
 * constants, so Java copies their values into every class that reads them, and reading them never
 * runs this class's static initializer. Reading CRASH_DIR or API_LIVE_COVER_CHANGED does trigger
 * initialization. Every relative API path starts with '/' and already contains '?', so a caller
 * needs a base address in front and must join any extra query parameter with '&'.
 * API_LIVE_COVER_CHANGED is the only field with the base address already prepended, through
 * AppConstants.getHttpBaseUrl().
 */
package com.tellaro.buddhas.object;

import android.os.Environment;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.common.AppConstants;

import java.io.File;

/**
 * Has only static members and is read through class-qualified names. Java runs the static field
 * initializers and the static block in textual order, so API_LIVE_COVER_CHANGED is computed before
 * the block that fills CRASH_DIR. An exception thrown by AppConstants.getHttpBaseUrl() in that
 * initializer would fail initialization of the whole class, because nothing here catches it.
 */
public class Constants {

    //app常量
    public static final String BASE_APP = "观禅";

    //http定义
    //检测是否有更新
    public static final String URL_APP_HUPDATE = "/api.php?c=Appset&a=versionUpdate";
    //记录APP使用情况
    public static final String API_APP_CENSUS = "/api.php?c=Appset&a=addUserlog";
    /**
     * Like the other relative paths, this one has no host and is a complete URL only after a base
     * address is put in front of it. Extra parameters go after '&', as in
     * API_APP_START_ADVERTISEMENT + "&k=v", because the '?' is already present.
     */
    public static final String API_APP_START_ADVERTISEMENT = "/api.php?c=Index&a=startAd";


    //FILE 定义
    public static final String BASE_FILE = "/guanchan/";
    /**
     * It is neither final nor a compile-time constant, so it stays null until the static block
     * assigns it. It also stays null if the block fails before the assignment. Because it is
     * public and mutable, any class can overwrite it after initialization.
     */
    public static String CRASH_DIR;

    /**
     * Sits outside the grouped sections. It calls the positionView action of the same Xiuxing
     * controller that API_THIRD_SEARCH uses.
     */
    public static final String API_XIUXING_POSITION_VIEW = "/api.php?c=Xiuxing&a=positionView";

    //URLHTTP 定义首页，个人中心等
    // 登录
    public static final String API_BUDDHAS_LOGIN = "/api.php?c=User&a=login";
    // 第三方登录
    public static final String API_MORE_THIRD_LOGIN = "/api.php?c=User&a=otherLogin";
    // 注册
    public static final String API_BUDDHAS_REGISTER = "/api.php?c=User&a=register";
    // 注册发送验证码
    public static final String API_BUDDHAS_REGISTER_CODE = "/api.php?c=User&a=sendRegisterCode";
    // 获取短信验证码
    public static final String API_SMS_CODE_CODE = "/api.php?c=User&a=getSmsCode";


    //    系統消息列表
    public static final String API_SYSTEM_LIST = "/api.php?c=Message&a=sysMsgList";
    //    系統消息未讀數量
    public static final String API_FIRST_MESSAGE_NUM = "/api.php?c=My&a=unreadRemind";
    //    系統消息刪除
    public static final String API_SYSTEM_DEL = "/api.php?c=Message&a=sysMsgDel";
    //收件箱全部刪除
    public static final String API_SYS_DELETE_ALL = "/api.php?c=Message&a=sysMsgDelAll";
    //    發件箱全部刪除
    public static final String API_MSG_DELETE_ALL = "/api.php?c=My&a=messageDeleteAll";
    /**
     * Going by the code rather than the name, this string calls the sendResetpasswordCode action.
     * Its literal is identical to API_FORGET_PWD_CODE's, so the two constants reach the same
     * endpoint. They are still separate fields, so editing one leaves the other unchanged.
     */
    public static final String API_BUDDHAS_MORE_INFORMATION = "/api.php?c=User&a=sendResetpasswordCode";
    //    系統消息详情
    public static final String API_SYSTEM_DATA = "/api.php?c=Message&a=sysMsgDetail";

    //    发件箱
    public static final String API_MESSAGE_LIST = "/api.php?c=My&a=messageList";
    //    发件箱详情
    public static final String API_MESSAGE_DETAIL = "/api.php?c=My&a=messageDetail";
    //    发件箱回复
    public static final String API_MESSAGE_REPLY = "/api.php?c=My&a=message";
    //    发件箱删除
    public static final String API_MESSAGE_CHANGE = "/api.php?c=My&a=messageDelete";


    //设置后台禁言
    public static final String API_MESSAGE_SHUTUP = "/api.php?c=My&a=messageShutup";

    //注销账号
    public static final String API_CLOSE_ACCOUNT = "/api.php?c=My&a=closeAccount";
    /**
     * This is the only path here that goes through /index.php with an s= route ending in .html
     * rather than through /api.php. It still contains '?', so any extra parameter is appended with
     * '&'.
     */
    public static final String API_CLOSE_ACCOUNT_TEXT = "/index.php?s=/Home/xieyi/closeAccountTxt.html";
    //个人中心首页
    public static final String API_BUDDHAS_MORE_INDEX = "/api.php?c=My&a=index";
    //个人中心 个人信息
    public static final String API_BUDDHAS_MORE_PERSON_HOME = "/api.php?c=My&a=personHome";

    //个人中心 关注列表
    public static final String API_BUDDHAS_MORE_CONCERN = "/api.php?c=My&a=attentionList";
//    推送/更改

    public static final String API_BUDDHAS_CONCERN_PUSH = "/api.php?c=My&a=attentionPush";
/**
 * The action is areaList on the same User controller that the login and register paths use. The
 * trailing comment marks it as the area list.
 */
public static final String API_AREA_LIST = "/api.php?c=User&a=areaList"; //地区列表
    //申请主播  --签名内容报名
    public static final String API_MORE_APPLY_SIGN = "/api.php?c=FaxianDynamic&a=apply";
//    上传认证材料
    public static final String API_MORE_APPLICATION_FOR_CERTIFICATION = "/api.php?c=FaxianDynamic&a=authContent";
    /**
     * Together with API_MORE_APPLY_SIGN and API_MORE_APPLICATION_FOR_CERTIFICATION, it uses the
     * FaxianDynamic controller, here with the realAuth action.
     */
    public static final String API_MORE_REAL_AUTH = "/api.php?c=FaxianDynamic&a=realAuth";
    //    说我要申请   个人中心申请按钮接口
    public static final String API_BUDDHAS_MORE_APPLY_VIEW = "/api.php?c=My&a=applyAnchorView";
    //    首次申请
    public static final String API_BUDDHAS_MORE_BRINF = "/api.php?c=My&a=applyAnchor";
    //提交申请
    public static final String API_APPLY_ANCHOR_SUBBMIT = "/api.php?c=My&a=applyAnchorAction";
//    管长请求
    public static final String API_ANCHOR_SET_MANAGER = "/api.php?c=LiveTwo&a=managerModify";
//    管长搜索
    public static final String API_ANCHOR_SEARCH_PERSON = "/api.php?c=My&a=searchPerson";


//    特殊礼物弹窗
    public static final String API_LIVE_SPECIALGIFT = "/api.php?c=Share&a=specialGiftPopup";



/*    管理设置
    设置管理员 */
    public static final String API_ANCHOR_MEMBER_MANAGER = "/api.php?c=LiveTwo&a=managerSet";
//    搜索设置管理员
    public static final String API_ANCHOR_MEMBER_SEARCH = "/api.php?c=LiveTwo&a=searchPerson";
//检测用户在房间的角色
    public static final String API_CHECK_MEMBER_STATUS = "/api.php?c=LiveTwo&a=checkUserLiveStatus";

    //    设置个人信息
    public static final String API_UPDATE_INFO = "/api.php?c=User&a=modifyProfile";
    //    个人资料
    public static final String API_PERSONAL_INFO = "/api.php?c=User&a=InfoProfile";
    //    注册后更新资料
    public static final String API_REGISTER_UPDATE_INFO = "/api.php?c=My&a=updateInfo";
    //    設置登錄密碼
    public static final String API_RESET_LOGIN_PWD = "/api.php?c=My&a=changePassword";
    //设置重置
    public static final String API_RESET_PASSWORD_CODE = "/api.php?c=User&a=resetPasswordOne";
//    退出登錄
    public static final String API_LOGIN_LOGIN = "/api.php?c=User&a=loginOut";

    //    上传一张图片
    public static final String SVR_POST_IMAGE_PICTURE = "/api.php?c=My&a=changeHeadImg";

//    设置-修改绑定手机页面信息
    public static final String API_MORE_BUND = "/api.php?c=User&a=bindPhone";
    //    设置-绑定手机
    public static final String API_MORE_BUND_BTN = "/api.php?c=User&a=bindPhoneAction";
    //    设置-忘记密码
    public static final String API_FORGET_PWD = "/api.php?c=User&a=resetPassword";
    //    设置-发送忘记密码
    public static final String API_FORGET_PWD_CODE = "/api.php?c=User&a=sendResetpasswordCode";
//    评论动态
    public static final String API_RELEASE_COMMENT = "/api.php?c=dynamic&a=commentDynamic";

    /**
     * Calls the MyDynamic action of the FaxianDynamic controller, not the lowercase dynamic
     * controller used by the API_DYNAMIC_* paths.
     */
    public static final String API_MORE_PARTAKE = "/api.php?c=FaxianDynamic&a=MyDynamic";

//    删除动态
    public static final String API_MORE_DYNAMIC_DEL = "/api.php?c=FaxianDynamic&a=deleteDynamic";

//    用户邀请主界面
    public static final String API_MORE_INVITEATION_INDEX = "/api.php?c=Invite&a=index";
    //    个人中心绑定邀请码
    public static final String API_BIND_INVITE_CODE = "/api.php?c=My&a=bindInviteCode";
    //    個人中心收益
    public static final String API_MY_EARNINGS = "/api.php?c=My&a=myEarnings";
    //    個人中心收益记录
    public static final String API_MY_EARNINGS_LOGS = "/api.php?c=My&a=myEarningsLogs";
    //    我的付款页面
    public static final String API_MY_PAYMENT = "/api.php?c=Payordertwo&a=payType";

//    首页标签数据
    public static final String API_HOME_FIRST_MENU = "/api.php?c=Index&a=tagIndex";
//    首页底部菜单
    public static final String API_FIRST_MENU = "/api.php?c=Index&a=getMenu";

//    首页头部菜单
    public static final String API_FIRST_MENU_ITEM = "/api.php?c=Index&a=indextop";
    //弹出Banner
    public static final String API_POP_UPWINDOW_BANNER = "/api.php?c=Index&a=indexPopup";
//    首页banner
    public static final String API_BANNER_LIST = "/api.php?c=Index&a=bannerList";

    //    推荐-获取动态数据
    public static final String API_HOME_BANNER_MENU = "/api.php?c=Index&a=bannerData";
    //    关注-获取动态数据
    public static final String API_HOME_FOLLOW_DATA = "/api.php?c=FaxianDynamic&a=indexAttention";
    /**
     * Uses the Index controller's tape action. It is a sibling of API_HOME_FIRST_LIVE below, and
     * the two differ only in the action value.
     */
    public static final String API_HOME_FIRST_VIDEO = "/api.php?c=Index&a=tape";
    /**
     * Uses the Index controller's live action. Apart from the action, it is the same string as
     * API_HOME_FIRST_VIDEO.
     */
    public static final String API_HOME_FIRST_LIVE = "/api.php?c=Index&a=live";
//    动态数据
    public static final String API_DYNAMIC_DATA = "/api.php?c=dynamic&a=getDynamic";
    //    动态列表
    public static final String API_DYNAMIC_LIST = "/api.php?c=dynamic&a=getDynamicList";
    //    关注的动态列表
    public static final String API_FIRST_DYNAMIC_LIST = "/api.php?c=dynamic&a=getDynamicListByAtt";
    //    动态删除
    public static final String API_DYNAMIC_DEL = "/api.php?c=dynamic&a=deleteDynamic";
    //    评论刪除
    public static final String API_DYNAMIC_DEL_COMMENT = "/api.php?c=dynamic&a=deleteDynamicComment";
    //动态点贊及取消
    public static final String API_DYNAMIC_PRAISE = "/api.php?c=dynamic&a=praiseDynamic";
    //粉丝列表
    public static final String API_DYNAMIC_FANS_LIST = "/api.php?c=My&a=fansList";
//    动态评论列表
    public static final String API_DYNAMIC_COMMENT_LIST = "/api.php?c=dynamic&a=getNewCommentList";
//    动态新评论提示
    public static final String API_DYNAMIC_COMMEN_TIP = "/api.php?c=dynamic&a=getDynamicNewCommenTip";
//    相关动态列表
    public static final String API_DYNAMIC_PARTAKE_DATA = "/api.php?c=FaxianDynamic&a=relationDynamicList";

//    ###################################################################发现动态
    public static final String API_FIND_DYNAMIC_CATE_GORY = "/api.php?c=FaxianDynamic&a=category";
    /**
     * Uses the same action name, commentDynamic, as API_RELEASE_COMMENT, but on the FaxianDynamic
     * controller. The two are therefore different requests and cannot be swapped for each other.
     */
    public static final String API_FIND_DYNAMIC_COMMENT_DATA = "/api.php?c=FaxianDynamic&a=commentDynamic";
    /**
     * Corresponds to API_DYNAMIC_DEL_COMMENT's action name, but on the FaxianDynamic controller.
     */
    public static final String API_FIND_DYNAMIC_COMMENT_DEL = "/api.php?c=FaxianDynamic&a=deleteDynamicComment";
    /**
     * Calls the getType action. No other path in this class has the same action.
     */
    public static final String API_FIND_DYNAMIC_GET_TYPE = "/api.php?c=FaxianDynamic&a=getType";
    /**
     * Calls getDynamicList on FaxianDynamic. API_DYNAMIC_LIST uses the same action name on the
     * lowercase dynamic controller.
     */
    public static final String API_FIND_DYNAMIC_LIST = "/api.php?c=FaxianDynamic&a=getDynamicList";
    /**
     * The action is spelled getDynamicNewCommenTip, matching API_DYNAMIC_COMMEN_TIP. The string is
     * sent exactly as written, so the spelling has to stay.
     */
    public static final String API_FIND_DYNAMIC_NEW_COMMENTIP = "/api.php?c=FaxianDynamic&a=getDynamicNewCommenTip";
    /**
     * Calls getNewCommentList on FaxianDynamic, the counterpart of API_DYNAMIC_COMMENT_LIST on the
     * dynamic controller.
     */
    public static final String API_FIND_DYNAMIC_NEW_COMMEN_LIST = "/api.php?c=FaxianDynamic&a=getNewCommentList";
    /**
     * Calls praiseDynamic on FaxianDynamic. API_DYNAMIC_PRAISE uses the same action name on the
     * dynamic controller.
     */
    public static final String API_FIND_DYNAMIC_PRAISE = "/api.php?c=FaxianDynamic&a=praiseDynamic";
    /**
     * reportDynamic appears only here, and no other controller in this class has a matching
     * action.
     */
    public static final String API_FIND_DYNAMIC_REPORT = "/api.php?c=FaxianDynamic&a=reportDynamic";
    /**
     * Calls getDynamic on FaxianDynamic, the counterpart of API_DYNAMIC_DATA.
     */
    public static final String API_FIND_GET_DYNAMIC = "/api.php?c=FaxianDynamic&a=getDynamic";
    /**
     * Calls releaseDynamic on FaxianDynamic. API_RELEASE_DYNAMIC calls an action of the same name
     * on a controller written Dynamic with a capital D.
     */
    public static final String API_FIND_RELEASE_DYNAMIC = "/api.php?c=FaxianDynamic&a=releaseDynamic";
    /**
     * Calls the suixiSubmit action of FaxianDynamic.
     */
    public static final String API_FIND_SUIXI_SUBMIT = "/api.php?c=FaxianDynamic&a=suixiSubmit";
    /**
     * Calls userInfo on FaxianDynamic. API_LIVE_USERINFO uses the same action name on the Homepage
     * controller, so the two must not be mixed up.
     */
    public static final String API_FIND_USER_INFO = "/api.php?c=FaxianDynamic&a=userInfo";
    /**
     * Calls getMasterDynamicList. The controller is the same as in the other API_FIND_* paths
     * above, even though this constant's name lacks the FIND prefix.
     */
    public static final String API_MASTER_DYNAMIC_LIST = "/api.php?c=FaxianDynamic&a=getMasterDynamicList";
    /**
     * The action dynamicEdit belongs to the FaxianDynamic controller, like the lines above.
     */
    public static final String API_UPDATE_DYNAMIC_LIST = "/api.php?c=FaxianDynamic&a=dynamicEdit";
    /**
     * Calls releaseContent on FaxianDynamic, which is separate from the releaseDynamic action in
     * API_FIND_RELEASE_DYNAMIC.
     */
    public static final String API_MORE_RELEASE_CONTENT = "/api.php?c=FaxianDynamic&a=releaseContent";

    //   提现页面 获取绑定数据
    public static final String API_WITH_PAGE = "/api.php?c=My&a=tixianView";
    //   提现绑定
    public static final String API_BINDINGS_PAGE = "/api.php?c=My&a=tixianBind";
    //   提现记录
    public static final String API_BINDINGS_APPLY_LIST = "/api.php?c=My&a=tixianList";
    //   提现
    public static final String API_BINDINGS_APPLY = "/api.php?c=My&a=tixianApply";

    //兑换
    public static final String API_EXCHANGE_SUBMIT = "/api.php?c=Invite&a=gdtoamount";
    //    上传反馈信息
    public static final String API_FEEDBACK = "/api.php?c=My&a=addFeedback";

//    音乐播放器数据
    public static final String API_MUSIC_PLAYER_DATA = "/api.php?c=XiuxingAJ&a=getAudio";


//    禁播
    public static final String SVR_LIVE_FORBID = "/api.php?c=LiveTwo&a=server&la=ForbidLive";
    //    获取开播权限
    public static final String SVR_POST_CHANGE_STATUS_SERVER = "/api.php?c=LiveTwo&a=server&la=ChangeStatus";
    //    获取推流地址接口
    public static final String API_LIVE_PUSHER_URL = "/api.php?c=LiveTwo&a=server&la=RequestLVBAddr";
    //    创建直播间接口
    public static final String API_LIVE_ROOM_CREATED = "/api.php?c=LiveTwo&a=create";
    //    直播机器人设置
    public static final String API_LIVE_ROBOT_CONFIG = "/api.php?c=LiveTwo&a=liveRobotSet";
    //    礼物-能力提升礼物调整接口
    public static final String API_GET_RANKING_LIST_YUANLI = "/api.php?c=LiveTwo&a=topYuanli";
    //    禮物-能力提升提交礼物数量接口
    public static final String SVR_LIVE_YUANLIGIFT_ADD = "/api.php?c=Gift&a=yuanliGiftAdd";

    //    直播间推送
    public static final String API_LIVE_ROOM_PUSH = "/api.php?c=My&a=liveroomPush";
    //    直播录屏
    public static final String API_LIVE_SHOW_TAPE = "/api.php?c=My&a=liveShowTape";

//    录屏删除
    public static final String API_LIVE_SHOW_DEL = "/api.php?c=my&a=tapeDel";

//    修改直播间
    public static final String API_LIVE_COVER_CHANGED = AppConstants.getHttpBaseUrl() + "/api.php?c=My&a=tapeModify";

//   直播间公告广播
    public static final String API_LIVE_SEND_NOTICE = "/api.php?c=LiveTwo&a=setLiveNotice";

    //刪除录屏
    public static final String API_LIVE_VIDEO_DELETE = "/api.php?c=My&a=tapeDelete";

    //直播消息
    public static final String API_LIVE_MSG = "/api.php?c=TimRestTwo&a=liveMsg";
    //获取点播地址
    public static final String SVR_POST_LIVE_PLAYER_LIST = "/api.php?c=LiveTwo&a=server&la=FetchList";
    //搜索接口
    public static final String API_THIRD_SEARCH = "/api.php?c=Xiuxing&a=search";
    //轮播图列表
    public static final String API_LIVE_BANNERS = "/api.php?c=LiveTwo&a=liveBanners";
    //腾迅云签名接口
    public static final String API_TENCENT_SIGN = "/api.php?c=LiveTwo&a=server&la=UserSig";
    //首页专题
    public static final String API_HOME_SPECIAL = "/api.php?c=Zhuanti&a=indexNew";

    //新闻资讯
    public static final String API_NEWS_LIST = "/api.php?c=Zhuanti&a=zixunList";

    //新闻资讯详情
    public static final String API_NEWS_DETAILS = "/api.php?c=Zhuanti&a=zixunDetail";
    //专题主播列表
    public static final String API_SPECIAL_ANCHOR_LIST = "/api.php?c=Zhuanti&a=anchorList";
    //专题主播详情
    public static final String API_SPECIAL_ANCHOR_DETAILS = "/api.php?c=Zhuanti&a=anchorDetails";

    //专题首页
    public static final String API_SPECIAL_HOME = "/api.php?c=Zhuanti&a=index";
    //专题搜索
    public static final String API_SPECIAL_SEARCH = "/api.php?c=Zhuanti&a=ztsearch";

    //专题视频列表
    public static final String API_SPECIAL_VIDEO_LIST = "/api.php?c=Zhuanti&a=templateVideoList";
    //专题报道列表
    public static final String API_SPECIAL_BAODAO_LIST = "/api.php?c=Zhuanti&a=templateBaodaoList";
    //专题视频详情
    public static final String API_SPECIAL_VIDEO_DETAILS = "/api.php?c=Zhuanti&a=templateVideoDetail";
    //专题评论添加
    public static final String API_SPECIAL_COMMENT_ADD = "/api.php?c=Zhuanti&a=addComment";
    //专题评论删除
    public static final String API_SPECIAL_COMMENT_DEL = "/api.php?c=Zhuanti&a=delComment";
    //专题全部评论
    public static final String API_SPECIAL_COMMENT_ALL = "/api.php?c=Zhuanti&a=allCommentList";
    //专题目录界面
    public static final String API_SPECIAL_SON_MENU = "/api.php?c=Zhuanti&a=sonMenu";
    //轮播点击事件
    public static final String API_SPECILA_BANNER_DETAIL = "/api.php?c=Index&a=zhuantiBanner";


    //多人连麦

    //混流
    public static final String API_LINKMIC_MIXLIVE = "/api.php?c=LiveTwo&a=mixStream";
    //连麦列表
    public static final String API_LINKMIC_LIST = "/api.php?c=LiveTwo&a=linkMicList";
    //点击挂断
    public static final String API_LINKMIC_DEL = "/api.php?c=LiveTwo&a=delLinkMic";
    //获取群成员列表
    public static final String SVR_POST_FETCH_GROUP_MEMBER_LIST = "/api.php?c=LiveTwo&a=server&la=FetchGroupMemberList";
    /**
     * The first of five Homepage controller paths, this one using recommendUserLive.
     */
    public static final String API_LIVE_RECOMMEND = "/api.php?c=Homepage&a=recommendUserLive";
    /**
     * Calls the qinjinzhi action on Homepage. The next line's path is this action name with Add
     * appended.
     */
    public static final String API_INTIMITY_VALUES = "/api.php?c=Homepage&a=qinjinzhi";
    /**
     * Calls qinjinzhiAdd, the action paired by name with API_INTIMITY_VALUES.
     */
    public static final String API_INTIMITY_ADD = "/api.php?c=Homepage&a=qinjinzhiAdd";
    /**
     * Calls qinjinList on the Homepage controller.
     */
    public static final String API_INTIMITY_ANCHOR_MEMBER = "/api.php?c=Homepage&a=qinjinList";
    /**
     * Calls myAttentionList on Homepage. API_BUDDHAS_MORE_CONCERN reaches attentionList on the My
     * controller, which is a different action.
     */
    public static final String API_FOLLOW_ANCHOR_MEMBER = "/api.php?c=Homepage&a=myAttentionList";
    //主播主页
    public static final String API_HOME_ANCHOR_DATA = "/api.php?c=Homepage&a=anchorHome";
    //主播主页录屏列表
    public static final String API_HOME_ANCHOR_LIVE = "/api.php?c=Homepage&a=tapeList";
    //用户主页
    public static final String API_HOME_MEMBER_DATA = "/api.php?c=Homepage&a=userPersonHome";

    //    直播类型
public static final String API_LIVE_TYPE = "/api.php?c=LiveTwo&a=liveType";

    //用户信息
    public static final String API_LIVE_USERINFO = "/api.php?c=Homepage&a=userInfo";


    //热点数据
    public static final String API_HOME_REPAIR = "/api.php?c=Xiu&a=index";
    //熱點數據下載量
    public static final String API_REPAIR_BOOK_DOWNLOADED = "/api.php?c=Xiu&a=downloadBook";
    //下载量统计
    public static final String API_LOADER_UPDATE = "/api.php?c=My&a=downloadCount";
    //心得
    public static final String API_REPAIR_XINDE_LIST = "/api.php?c=Xiu&a=xinDeList";
//   心得添加
    public static final String API_REPAIR_XINDE_ADD = "/api.php?c=Xiu&a=xinDeAdd";
    //背景音乐列表
    public static final String API_REPAIR_MUSIC_LIST = "/api.php?c=Xiu&a=daZuoBackGround";
    //练功记录
    public static final String API_REPAIR_RECORD_LIST = "/api.php?c=Xiu&a=recordList";
    //   练功添加
    public static final String API_REPAIR_RECORD_ADD = "/api.php?c=Xiu&a=record";
    //    念诵记录
    public static final String API_REPAIR_JAPA_LIST = "/api.php?c=Xiu&a=songList";
    //    念诵添加
    public static final String API_REPAIR_JAPA_TITLE_ADD = "/api.php?c=Xiu&a=songTitleAdd";
    //    念诵删除
    public static final String API_REPAIR_JAPA_TITLE_DEL = "/api.php?c=Xiu&a=songTitleDel";
    //    念诵标题
    public static final String API_REPAIR_JAPA_TITLE_LIST = "/api.php?c=Xiu&a=songTitleList";

//    回向内容
public static final String API_REPAIR_HUIXIANG_CONTENT = "/api.php?c=Xiu&a=huiXiangContent";
//    抄经列表
public static final String API_REPAIR_CHAOJING_LIST = "/api.php?c=Xiu&a=chaoJingList";
    //抄经图片列表
    public static final String API_REPAIR_CHAOJING_PIC_LIST = "/api.php?c=Xiu&a=chaoJingPicList";
    //抄经详情列表
    public static final String API_REPAIR_CHAOJING_DETAIL_LIST = "/api.php?c=Xiu&a=chaoJingDetailList";
    //回向详情
    public static final String API_REPAIR_HUIXIANG_DETAIL = "/api.php?c=Xiu&a=huixiangDetail";

    //抄经保存
    public static final String API_REPAIR_CHAOJING_SAVE = "/api.php?c=Xiu&a=chaoJingSave";

    //书库列表
    public static final String API_REPAIR_SHUKU_LIST = "/api.php?c=Xiu&a=shuKuList";

    //第三界 首页数据
    public static final String API_THIRD_HOME = "/api.php?c=Xiuxing&a=indextop";

    //传统经文、每日必修
    public static final String API_OTHER_LIST = "/api.php?c=Xiuxing&a=indextop";
//    视频
    public static final String API_VIDEO_LIST = "/api.php?c=Xiuxing&a=videoList";
//    菜单数据
    public static final String API_THIRD_MENU = "/api.php?c=Xiuxing&a=indexMenu";
//    圣贤
    public static final String API_FIGURE_LIST = "/api.php?c=Xiuxing&a=peopleList";
//    圣贤
    public static final String API_FIGURE_DETAIL_LIST = "/api.php?c=Xiuxing&a=peopleDetailList";
//    圣贤
    public static final String API_FIGURE_DETAIL = "/api.php?c=Xiuxing&a=peopleDetail";
//    视频详情
    public static final String  API_VIDEO_LIST_DETAILS= "/api.php?c=Xiuxing&a=videoDetail";
//    经文章节
    public static final String  API_SCRIPTURE_LIST= "/api.php?c=XiuxingAJ&a=jingwenList";
//    经文章节详情
    public static final String  API_SCRIPTURE_LIST_DETAILS= "/api.php?c=XiuxingAJ&a=getJingwen";
//    经文章节 目录
    public static final String  API_SCRIPTURE_MENU_LIST= "/api.php?c=CloudFile&a=categoryList";
//    经文章节 音频列表
    public static final String  API_AUDIO_LIST= "/api.php?c=XiuxingAJ&a=audioList";
//    经文章节 云书籍名录
    public static final String  API_CLOUD_EBOOK_LIST= "/api.php?c=CloudFile&a=ebookList";
//    我的珍藏 列表
    public static final String  API_MY_ENSHRINE_LIST= "/api.php?c=Xiuxing&a=myFavoritesList";
//    我的珍藏 二级mune
    public static final String  API_MY_ENSHRINE_MENU= "/api.php?c=Xiuxing&a=myFavoritesColumn";
//    珍藏页
    public static final String  API_THIRD_ENSHRINE= "/api.php?c=XiuxingAJ&a=collect";
//    分享
    public static final String  API_SHARE= "/api.php?c=Share&a=fenxiang";
//    发布动态
    public static final String  API_RELEASE_DYNAMIC= "/api.php?c=Dynamic&a=releaseDynamic";
    /**
     * The literal is identical to API_FORGET_PWD_CODE, so this constant calls the User
     * controller's sendResetpasswordCode action whatever its name says.
     */
    public static final String API_BUDDHAS_SECOND_OIL_LIST = "/api.php?c=User&a=sendResetpasswordCode";
    /**
     * This is the same string as the line above and as API_FORGET_PWD_CODE, so it reaches the same
     * endpoint.
     */
    public static final String API_BUDDHAS_SECOND_FRAGRANT_LIST = "/api.php?c=User&a=sendResetpasswordCode";
    /**
     * This is the third constant in a row with the sendResetpasswordCode literal. Each is a
     * separate field, so changing one does not change the others.
     */
    public static final String API_BUDDHAS_SECOND_FRUIT_LIST = "/api.php?c=User&a=sendResetpasswordCode";
    //音乐分类
    public static final String API_BUDDHAS_SECOND_MUSIC_CATEGORY = "/api.php?c=CloudFile&a=musicCategory";
    //音乐列表
    public static final String API_BUDDHAS_SECOND_MUSIC_LIST = "/api.php?c=CloudFile&a=musicList";
    //我的供品
    public static final String API_BUDDHAS_SECOND_PLEASE = "/api.php?c=Gift&a=myTribute";
    //添加供品
    public static final String API_BUDDHAS_SECOND_PLEASE_ADD = "/api.php?c=Gift&a=addTribute";
    //供品列表
    public static final String API_BUDDHAS_SECOND_PLEASE_LIST = "/api.php?c=Gift&a=tributeList";
    //月历
    public static final String API_BUDDHAS_THIRD_CANLENER = "/api.php?c=Acalendar&a=calendarMonth";

//    ###################################################################公用部分
//    獲取用戶餘額
    public static final String API_GET_USER_BALANCE = "/api.php?c=LiveTwo&a=userBalance";
    //    充值方式列表
    public static final String API_RECHARGE_MODE_LIST = "/api.php?c=Payordertwo&a=index";
    //    充值方式默認
    public static final String API_RECHARGE_DEFAULT = "/api.php?c=Payordertwo&a=payAction";
    //     获取点播地址信息
    public static final String API_GET_PLAYER_INFO = "/api.php?c=LiveTwo&a=initInfo";
    //     融宝创建订单
    public static final String API_PAY_RONGBAO_CREATE_ORDER = "/api.php?c=Payordertwo&a=createOrder";
    //直播回向
    public static final String API_LIVE_HUIXIANG = "/api.php?c=LiveTwo&a=huixiang";

//    ###################################################################动态
    public static final String API_BOOKING_STATUS = "/api.php?c=my&a=checkBookingLiveStatus";
    //禮物列表
    public static final String API_GIFT_LIST_NEW= "/api.php?c=Gift&a=gListNew";
//    禮物赠送
    public static final String API_GIFT_GIVE= "/api.php?c=gift&a=gGive";
//    点播部分
//    点播禮物打赏列表榜单
    public static final String API_GET_RANKING_LIST = "/api.php?c=LiveTwo&a=topGift";
    /**
     * Calls liveRoomInfo on the LiveTwo controller.
     */
    public static final String API_GET_LIVE_ROOM_INFO = "/api.php?c=LiveTwo&a=liveRoomInfo";
    /**
     * Both this path and the next call the Gift controller. This one uses the informView action.
     */
    public static final String API_GET_REPORT_INFORMATION = "/api.php?c=Gift&a=informView";
    /**
     * Calls informAction. Its action name differs from the line above only in the suffix after
     * inform.
     */
    public static final String API_GET_REPORT_COMMIT = "/api.php?c=Gift&a=informAction";
//    回放消息
    public static final String API_REPLAY_MSG = "/api.php?c=TimRestTwo&a=groupGroupMsgTape";
//    回放随喜
    public static final String API_REPLAY_REJOICE_DATA = "/api.php?c=Gift&a=huifangSuixi";
//    回放随喜提交
    public static final String API_REPLAY_REJOICE_SUBMIT = "/api.php?c=Gift&a=huifangSuixiSubmit";

//    ###################################################################預約模塊
//    審核前粉端我的預約展示列表和粉絲關注
    public static final String API_BOOKING_LIST = "/api.php?c=My&a=bookingList";
//    粉絲點擊詳情
    public static final String API_BESPEAK_DETAIL = "/api.php?c=Index&a=yuyueDetail";
//    粉絲的詳情展示
    public static final String API_BOOKING_DETAIL = "/api.php?c=My&a=bookingDetail";
//    粉絲關注留言按鈕
    public static final String API_BOOKING_FOLLOW_BTN = "/api.php?c=My&a=attention";
    /**
     * Calls the booking action of the My controller. The comment above the previous line covers
     * both this constant and API_BOOKING_FOLLOW_BTN.
     */
    public static final String API_BOOKING_LEAV_BTN = "/api.php?c=My&a=booking";
//    發佈列表
    public static final String API_BOOKING_FABULIST = "/api.php?c=Yuyue&a=fabuList";
    /**
     * Calls fabuDetail on the Yuyue controller, the detail action that goes with
     * API_BOOKING_FABULIST's fabuList.
     */
    public static final String API_BOOKING_FABUDETAIL = "/api.php?c=Yuyue&a=fabuDetail";
//    粉絲關注的主播推薦
    public static final String API_BOOKING_RECOM_LIST = "/api.php?c=My&a=bookingRecommend";
//    預約列表
    public static final String API_HOME_BESPEAK_LIST = "/api.php?c=Index&a=yuyueList";
//    愛心記錄
    public static final String API_GOODGOLD_AIXIN_RECORD = "/api.php?c=Charity&a=aixinList";
    /**
     * Calls tishiText on the Charity controller.
     */
    public static final String API_PROMPT_DATA = "/api.php?c=Charity&a=tishiText";
//    我的慈善
    public static final String API_GOODGOLD_MYSELF_DATA = "/api.php?c=Charity&a=myCharity";
/**
 * Calls the index action of the Charity controller. It sits at column zero but is a member of the
 * class like the fields around it.
 */
public static final String API_CHARITY_INDEX = "/api.php?c=Charity&a=index";
//    施主查看的申請
    public static final String API_CHARITY_VIEW = "/api.php?c=Charity&a=charityView";
//    慈善詳情信息
    public static final String API_CHARITY_VIEW_INFO = "/api.php?c=Charity&a=charityViewInfo";
//    粉絲和施主點擊的賬目信息
    public static final String API_CHARITY_ACCOUNT_DETAIL = "/api.php?c=Charity&a=accountDetail";
//    主播點擊查看賬目信息
    public static final String API_CHARITY_ACCOUNT_DETAIL_MY = "/api.php?c=Charity&a=accountDetailMy";
//    施主申請
    public static final String API_CHARITY_APPLY = "/api.php?c=Charity&a=applyCharity";
//    直播打賞榜單
    public static final String API_GET_RANKING_LIST_LIVE = "/api.php?c=LiveTwo&a=topGiftNew";

//    #######################################################寺廟供養部分
//    首頁推薦寺廟列表
    public static final String API_BUDDHISM_TEMPLE_LIST = "/api.php?c=Faxian&a=templeList";
//    首頁城市列表
    public static final String API_CITY_LIST = "/api.php?c=Faxian&a=cityList";
//    首頁寺廟搜索提示
    public static final String API_BUDDHISM_SEARCH_KEY_LIST = "/api.php?c=Faxian&a=searchKeyList";
//    未加入寺廟的詳情
    public static final String API_BUDDHISM_TEMPLE_DETAIL = "/api.php?c=Faxian&a=templeDetail";
//    關注寺廟
    public static final String API_BUDDHISM_TEMPLE_ATTENTION = "/api.php?c=Faxian&a=templeAttention";
//    全部關注寺廟
    public static final String API_BUDDHISM_TEMPLE_ATTENTION_LIST = "/api.php?c=Faxian&a=templeAttentionList";
//    我要加入寺廟
    public static final String API_BUDDHISM_TEMPLE_JOIN = "/api.php?c=Faxian&a=templeJoin";
//    搜索用户
    public static final String API_FIND_SEARCH_USER = "/api.php?c=Faxian&a=searchUser";
//    寺廟申請管理
    public static final String API_FIND_TEMPLE_APPLAY_EDIT = "/api.php?c=FaxianDynamic&a=editApply";
    /**
     * Calls applyList on FaxianDynamic, next to editApply above. These two lines stay on
     * FaxianDynamic, while most of the temple section uses Faxian.
     */
    public static final String API_FIND_TEMPLE_APPLAY_LIST = "/api.php?c=FaxianDynamic&a=applyList";
    /**
     * Calls applyManage, on the same controller as the two lines above.
     */
    public static final String API_FIND_TEMPLE_APPLAY_MANAGER = "/api.php?c=FaxianDynamic&a=applyManage";
//    寺廟結算
    public static final String API_FIND_TEMPLE_INCOME_LOG = "/api.php?c=Faxian&a=jiesuanLogs";
    /**
     * Calls jiesuanIndex on Faxian, paired by name with the jiesuanLogs path on the line above.
     */
    public static final String API_FIND_TEMPLE_SETTLEMENT = "/api.php?c=Faxian&a=jiesuanIndex";
//    寺廟信息設置
    public static final String API_FIND_TEMPLE_INTRODUCE = "/api.php?c=Faxian&a=templeUpdate";
    /**
     * The next six constants all use the Faxian controller. Each reaches a different temple
     * action: this one calls templeManagerList.
     */
    public static final String API_FIND_TEMPLE_MANAGER_LIST = "/api.php?c=Faxian&a=templeManagerList";
    /**
     * Calls templeManager, which is this list's set counterpart on the same controller.
     */
    public static final String API_FIND_TEMPLE_MANAGER_SET = "/api.php?c=Faxian&a=templeManager";
    /**
     * Calls templeMasterUpdate, which is separate from the templeUpdate action in
     * API_FIND_TEMPLE_INTRODUCE.
     */
    public static final String API_FIND_TEMPLE_MASTER_UPDATE = "/api.php?c=Faxian&a=templeMasterUpdate";
    /**
     * Calls templePicList, the read side of the picture pair with the next line.
     */
    public static final String API_FIND_TEMPLE_PICLIST = "/api.php?c=Faxian&a=templePicList";
    /**
     * Calls templePicUpdate, the write side of the picture pair with API_FIND_TEMPLE_PICLIST.
     */
    public static final String API_FIND_TEMPLE_PICUPDATE = "/api.php?c=Faxian&a=templePicUpdate";
    /**
     * Calls templeModifyDetail on Faxian.
     */
    public static final String API_FIND_TEMPLE_SET_DETAIL = "/api.php?c=Faxian&a=templeModifyDetail";
//    可选的供养展示状态
    public static final String API_IS_CAN_GONGYANG = "/api.php?c=Faxian&a=isCanGongyang";
//    我要供养展示
    public static final String API_SUPPORT_MYSELF = "/api.php?c=Faxian&a=myGongyang";
//    我要供养首次添加信息
    public static final String API_SUPPORT_SAMBO_CATEGORY = "/api.php?c=Faxian&a=gongpinCategory";
//    我要供养添加图片
    public static final String API_SUPPORT_SAMBO_ONE = "/api.php?c=Faxian&a=gongyangOne";
//    我要供养添加信息
    public static final String API_SUPPORT_SAMBO_TWO = "/api.php?c=Faxian&a=gongyangTwo";
//    我要供养通过申请
    public static final String API_SUPPORT_SAMBO_THREE = "/api.php?c=Faxian&a=gongyangThree";
//    我要供养添加邮寄地址
    public static final String API_SUPPORT_SAMBO_SUBMIT = "/api.php?c=Faxian&a=gongyangSubmit";
//    我要供養未通過刪除
    public static final String API_SUPPORT_MYSELF_CLEAR = "/api.php?c=Faxian&a=myGongyangDel";
//    供養通過	用戶接受信息表
    public static final String API_SUPPORT_MYSELF_DETAIL = "/api.php?c=Faxian&a=myGongyangDetail";
//    供養-三寶接受開關訪問接口
    public static final String API_FIND_SUPPORT_RECEIVE = "/api.php?c=Faxian&a=gongyangJieshou";
//    供養-三寶記錄接受信息表
    public static final String API_FIND_SUPPORT_LIST = "/api.php?c=Faxian&a=gongyangList";
//    供養-三寶接受數量訪問接口
    public static final String API_FIND_SUPPORT_NUMS = "/api.php?c=Faxian&a=jieshouNums";
//    供養-供養回饋
    public static final String API_FIND_SUPPORT_BACK_DETAIL = "/api.php?c=Faxian&a=gongyangHuixiang";
//    供養-供養回饋提交
    public static final String API_FIND_SUPPORT_BACK_DETAIL_SUBMIT = "/api.php?c=Faxian&a=gongyangHuixiangSubmit";

//    供養-三寶記錄接受信息表
    public static final String API_SUPPORT_LIST_TEMPLE_SAMBO = "/api.php?c=Faxian&a=gongyangListSiyuan";

//    供養-我要供養寺院获取数据
    public static final String API_SUPPORT_TEMPLE_GET = "/api.php?c=Faxian&a=gongyangSiyuan";
//    供養-我要供養寺院提交数据
    public static final String API_SUPPORT_TEMPLE_SET = "/api.php?c=Faxian&a=gongyangSiyuanSubmit";

//    供養-赠送供品设置获取数据
    public static final String API_FIND_TRIBUTE_LIST = "/api.php?c=Faxian&a=gongpinList";
//    供養-赠送供品使用设置
    public static final String API_FIND_TRIBUTE_USING = "/api.php?c=Faxian&a=gongpinUsing";
//    供養-赠送添加供品获取费用数据
    public static final String API_FIND_TRIBUTE_PRICE = "/api.php?c=Faxian&a=gongpinPrice";
//    供養-赠送添加供品保存提交数据
    public static final String API_FIND_TRIBUTE_SET = "/api.php?c=Faxian&a=gongpinSet";
//    供養-供品按日设置
    public static final String API_FIND_TRIBUTE_DAYSET = "/api.php?c=Faxian&a=gongpinDaySet";
//    供養-供品设置提交
    public static final String API_FIND_TRIBUTE_DAYSET_SUBMIT = "/api.php?c=Faxian&a=gongpinSetSubmit";
//    充值记录
    public static final String API_BUDDHAS_MORE_VOUCHER_LIST = "/api.php?c=Payordertwo&a=payLogs";
    //    收益记录
    public static final String API_EARN_LIST = "/api.php?c=Invite&a=accountLog";
    //    邀请好友记录
    public static final String API_EXCHANGE_RECORD = "/api.php?c=Invite&a=inviteFriendsLog";

    //    #######################################################福包
    public static final String API_FUBAO_FUBAO_VIEW = "/api.php?c=Fubao&a=fubaoView";
    /**
     * The Fubao controller serves four paths. The one above uses fubaoView, and this one uses
     * getFubao.
     */
    public static final String API_FUBAO_GETFUBAO = "/api.php?c=Fubao&a=getFubao";
    /**
     * Calls getFubaoOne, a separate action from the getFubao on the line above.
     */
    public static final String API_FUBAO_GETFUBAO_ONE = "/api.php?c=Fubao&a=getFubaoOne";
    /**
     * Calls giveFubao on the same Fubao controller.
     */
    public static final String API_FUBAO_GIVE_FUBAO = "/api.php?c=Fubao&a=giveFubao";

    //    检查连麦权限
    public static final String API_LINKMIC_CHECK = "/api.php?c=LiveTwo&a=checkLinkMicPermission";

    //设置连麦权限
    public static final String API_LINKMIC_SET_PERMISSION = "/api.php?c=LiveTwo&a=setLinkMicPermission";

    //     #########################################################先觉圣贤
    public static final String API_FIGURE_INTRODUCE = "/api.php?c=Xiuxing&a=peopleContent";

    //             #########################################################聊天室
    //直播语音
    public static final String API_LIVE_VOICE = "/api.php?c=LiveTwo&a=liveVoice";
    //直播系统消息列表
    public static final String API_GET_LIVE_HOT_MESSAGE = "/api.php?c=TimRestTwo&a=sysMsgList";
    //用户背包礼物
    public static final String API_GET_USER_PACKAGE = "/api.php?c=Gift&a=xsgiftList";
    //COS签名
    public static final String SVR_POST_COS_SIGN = "/api.php?c=LiveTwo&a=server&la=GetCOSSign";
    //退出群组
    public static final String SVR_POST_QUIT_GROUP = "/api.php?c=LiveTwo&a=server&la=QuitGroup";

    //进入群组
    public static final String SVR_POST_ENTER_GROUP = "/api.php?c=LiveTwo&a=server&la=EnterGroup";
    //获取群组信息
    public static final String API_GET_GROUP_INFO = "/api.php?c=TimRestTwo&a=groupGetGroupInfo";
    //全员禁言
    public static final String API_GROUP_FORBID_ALL = "/api.php?c=TimRestTwo&a=groupForbidAll";
    //设置禁言
    public static final String API_MEMBER_SET_GAG = "/api.php?c=LiveTwo&a=shutupModify";
    //获取禁言列表
    public static final String API_GAG_LIST_INFO = "/api.php?c=TimRestTwo&a=groupGetGroupShuttedUin";
    //禁言设置
    public static final String API_MEMBER_GAG_LIST = "/api.php?c=LiveTwo&a=shutupSet";
    //禁止发言
    public static final String API_GROUP_FORBID_SEND_MSG = "/api.php?c=TimRestTwo&a=groupForbidSendMsg";
    //每日任务数量
    public static final String API_GET_DAILY_NUMS = "/api.php?c=LiveTwo&a=dailyTaskNums";

    //回放信息
    public static final String API_GET_PLAYBACK_INFO = "/api.php?c=LiveTwo&a=tapeInfo";

/**
 * Calls oldLive on LiveTwo. Although it sits at column zero, it is still a class member.
 */
public static final String API_OLD_LIVE = "/api.php?c=LiveTwo&a=oldLive";
    /**
     * Uses the a=server&la= form, like API_LIVE_PUSHER_URL. It calls RequestLVBAddrForLinkMic,
     * which is that action's name with ForLinkMic appended.
     */
    public static final String API_LINKMIC_QEQUEST= "/api.php?c=LiveTwo&a=server&la=RequestLVBAddrForLinkMic";

    /**
     * Also uses the a=server&la= form, here with RequestPlayUrlWithSignForLinkMic. The string
     * already contains two query parameters after '?', so any additions need '&'.
     */
    public static final String API_LINKMIC_QEQUESTPLAYURL= "/api.php?c=LiveTwo&a=server&la=RequestPlayUrlWithSignForLinkMic";
    //                #########################################################有贊登錄獲取积分
    public static final String API_YOUZAN_LOGIN = "/api.php?c=Youzan&a=login";
//    有贊登錄令牌
    public static final String API_YOUZAN_TOKEN = "/api.php?c=Youzan&a=initToken";
    /**
     * Uses the same controller as the login and token paths above, with the getPoints action.
     */
    public static final String API_YOUZAN_GET_POINTS = "/api.php?c=Youzan&a=getPoints";
    /**
     * Calls addPoints on that same controller, even though the constant name says EXCHANGE.
     */
    public static final String API_YOUZAN_EXCHANGE_POINTS = "/api.php?c=Youzan&a=addPoints";

    //错误上报
    public static final String API_ERROR_UPDATE= "/api.php?c=Appset&a=bugAdd";
    /**
     * This and the next three ints are compile-time constants, so their values are copied into the
     * code that reads them. Max_Name is 8, and no unit is stated here.
     */
    public static final int Max_Name = 8;
    /**
     * Has the value 20, the same as Max_Fahao on the next line. They are still separate fields.
     */
    public static final int Max_Anchor_Name = 20;
    /**
     * Has the value 20. Changing it affects only the code that reads Max_Fahao, not
     * Max_Anchor_Name.
     */
    public static final int Max_Fahao = 20;
    /**
     * Has the value 16, twice Max_Name's 8.
     */
    public static final int Max_Nick_Name = 16;

    static {
        // Catching Exception keeps a failure here from turning into ExceptionInInitializerError.
        // Without the catch, the whole class, including every path constant read at run time,
        // would become unusable.
        try {
            // Environment.getExternalStorageDirectory() returns a File that is joined to the text
            // through its string form. The app version name becomes part of the folder name, so
            // each version writes to its own directory. For example, a root of /storage/emulated/0
            // and a version of 1.0 give "/storage/emulated/0//guanchan//crash1.0/". The doubled
            // slashes stay in the string, but java.io.File collapses repeated separators when it
            // builds its path.
            CRASH_DIR = Environment.getExternalStorageDirectory() + "//guanchan//crash" + App.getVersionName() + "/";
            // The File object is used only to test for the directory and create it, and it is not
            // kept after the block ends.
            File file2 = new File(CRASH_DIR);
            // The exists() check skips mkdirs() when an earlier run already created the folder.
            // mkdirs() also creates missing parents such as guanchan, and its boolean result is
            // not read.
            if (!file2.exists())
                file2.mkdirs();
        } catch (Exception e) {
            // Execution continues after the trace is printed. CRASH_DIR stays null if the failure
            // came before the assignment on the first line of the try, and keeps its value if the
            // failure came after.
            e.printStackTrace();
        }
    }

    //防抖时间
    public static final int MIN_CLICK_DELAY_TIME = 1000;//毫秒
    /**
     * A compile-time String constant whose value is copied into every class that reads it. If it
     * is used as a content provider authority, it must exactly match the authorities string
     * declared for that provider in the manifest.
     */
    public static final String AUTHORITY = "com.tellaro.buddhas.fileProvider";

}
