/*
 * Wraps the app's server calls as static methods. Each method builds one OkGo request and hands
 * the reply to the caller's callback, so results arrive asynchronously and nothing is returned.
 * init() must run once before any other method, because it sets up the OkGo singleton that every
 * later request shares: the application context, timeouts, retries, caching and logging. Most
 * calls POST form fields to paths under HTTP_URL. Calls that need authorization add a Bearer token
 * header, and a few use GET or put an id into the path. Each request carries a string tag, and
 * cancel() drops every pending request at once.
 */
package com.hk.zalrovel.face.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.hk.zalrovel.face.AppContext;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.BitmapCallback;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;

import java.io.File;
import java.util.logging.Level;

public class HttpUtil {

    /**
     * Base address that every API path is appended to. The two download methods do not use it and
     * build their own https URL from the path they are given.
     */
    public static final String HTTP_URL = "https://api.example/tencent";

    public static void init() {

        //日志相关
        HttpInterceptor httpInterceptor = new HttpInterceptor(new HttpInterceptor.Logger() {
            // Each message the interceptor produces is written to Logcat at error level under the
            // tag "http".
            @Override
            public void log(String message) {
                Log.e("http", message);
            }
        });
        // The level is set before the interceptor is attached to the client below, so it applies
        // from the first request.
        httpInterceptor.setLevel(HttpInterceptor.Level.BASIC);

        // OkGo needs the application-wide context, so this can only run once AppContext.sInstance
        // is set. Every request method below relies on this call having happened first.
        OkGo.init(AppContext.sInstance);
        // The connect, read and write timeouts are each 8000 ms, or 8 s. Caching is off
        // (NO_CACHE), so every call goes to the server, and OkGo retries a failed request up to
        // its retry count of 3. Requests are logged twice: once through the interceptor above and
        // once through OkGo's own debug output at INFO level.
        OkGo.getInstance()
                .setConnectTimeout(8000)    //全局的连接超时时间
                .setReadTimeOut(8000)       //全局的读取超时时间
                .setWriteTimeOut(8000)      //全局的写入超时时间
                .addInterceptor(httpInterceptor)                  //这里给OkHttpClient添加拦截器
                .debug("OkGo", Level.INFO, true)          //是否打开调试，可以打开日志
                .setCacheMode(CacheMode.NO_CACHE)
                .setCacheTime(-1)
                .setRetryCount(3);                           //全局的网络失败重试次数
    }

    /**
     * cancelAll ignores tags, so calling this also stops requests started by other callers,
     * including downloads.
     */
    public static void cancel() {
        //取消所有请求
        OkGo.getInstance().cancelAll();
    }

    // 获取验证码
    public static void getLoginCode(String phoneNumber, StringCallback stringCallback) {
        // No token header is sent, only the phone number as a form field. The reply text reaches
        // stringCallback unparsed.
        OkGo.<String>post( HTTP_URL+ "/getCaptcha")
                .params("phoneNumber", phoneNumber)
                .tag("getLoginCode")
                .execute(stringCallback);
    }

    // 初始化查询
    public static void init(String imei, StringCallback stringCallback) {
        // This overload of init differs from the setup method by its parameters. It sends one
        // request keyed by the device IMEI, does not configure OkGo, and depends on init() having
        // already run.
        OkGo.<String>post( HTTP_URL+ "/qyCorp/getQycorpInfoByimei")
                .params("imei", imei)
                .tag("init")
                .execute(stringCallback);
    }

    // 根据corpId 查询经营组织
    public static void getCompanyInfo(String corpId, StringCallback stringCallback) {
        // corpId is taken as a String here, while the schedule and label calls take an int. Both
        // forms travel as text in the form body.
        OkGo.<String>post( HTTP_URL+ "/qyCorp/getQySimpleCorpInfo")
                .params("corpId", corpId)
                .tag("getCompanyInfo")
                .execute(stringCallback);
    }

    // 解绑设备
    public static void loginout(String imei,String token,StringCallback stringCallback) {
        // The header is built by concatenation, so a null token becomes the literal text "Bearer
        // null" rather than causing an error.
        OkGo.<String>post( HTTP_URL+ "/qyCorp/unbindDevice")
                .headers("Authorization", "Bearer " + token)
                .params("imei", imei)
                .tag("loginout")
                .execute(stringCallback);
    }

    // 根据关键字模糊查询
    public static void getExistCompany(String name, StringCallback stringCallback) {
        // The keyword is sent exactly as given, and any matching is left to the server.
        OkGo.<String>post( HTTP_URL+ "/qyCorp/getQycorpByName")
                .params("name", name)
                .tag("getExistCompany")
                .execute(stringCallback);
    }

    // 申请加入
    public static void setJoinCompany(String applicant,String applicantPhone,String captcha,String corpId,String imei, StringCallback stringCallback) {
        // Takes the same five fields as setRegisterCompany, except that corpId, naming an existing
        // organization, replaces corpName.
        OkGo.<String>post( HTTP_URL+ "/qyCorp/applyJoin")
                .params("applicant", applicant)
                .params("applicantPhone", applicantPhone)
                .params("captcha", captcha)
                .params("corpId", corpId)
                .params("imei", imei)
                .tag("getJoinCompany")
                .execute(stringCallback);
    }

    // 根据imei查询审核
    public static void getApproval(String imei, StringCallback stringCallback) {
        // Looks up the approval by IMEI alone, with no token.
        OkGo.<String>post( HTTP_URL+ "/approval/getByImei")
                .params("imei", imei)
                .tag("getApproval")
                .execute(stringCallback);
    }

    // 注册公司
    public static void setRegisterCompany(String applicant,String applicantPhone,String captcha,String corpName,String imei, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/qyCorp/corpRegister")
                .params("applicant", applicant)
                .params("applicantPhone", applicantPhone)
                .params("captcha", captcha)
                .params("corpName", corpName)
                .params("imei", imei)
                .tag("setRegisterCompany")
                .execute(stringCallback);
    }

    // 取消申请
    public static void setCancelCompany(String approvalId, StringCallback stringCallback) {
        // approvalId arrives as a String and is forwarded unchanged as the only form field.
        OkGo.<String>post( HTTP_URL+ "/approval/cancelApproal")
                .params("approvalId", approvalId)
                .tag("setCancelCompany")
                .execute(stringCallback);
    }

    // 查询是否为管理员
    public static void getAdamin(String phoneNumber, String imei, StringCallback stringCallback) {
        // Asks whether the phone number is an admin, keyed by the device IMEI. getAdaminByCorpId
        // asks the same question keyed by corpId instead.
        OkGo.<String>post( HTTP_URL+ "/qyUser/checkIsAdminUser")
                .params("phoneNumber", phoneNumber)
                .params("imei", imei)
                .tag("getAdamin")
                .execute(stringCallback);
    }

    // 根据corpId查询用户是不是管理员
    public static void getAdaminByCorpId(String phoneNumber,String corpId, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/qyUser/checkIsAdminUserByCorpId")
                .params("phoneNumber", phoneNumber)
                .params("corpId", corpId)
                .tag("getAdaminByCorpId")
                .execute(stringCallback);
    }

    // 设置管理员
    public static void setAdamin(int userId, String imei,String token, StringCallback stringCallback) {
        // Identical to deleteAdamin apart from the endpoint. The int userId goes into the form as
        // its decimal text.
        OkGo.<String>post( HTTP_URL+ "/qyUser/setAdministrator")
                .headers("Authorization", "Bearer " + token)
                .params("imei", imei)
                .params("userId", userId)
                .tag("setAdamin")
                .execute(stringCallback);
    }

    // 删除管理员
    public static void deleteAdamin(int userId, String imei,String token, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/qyUser/unSetAdministrator")
                .headers("Authorization", "Bearer " + token)
                .params("imei", imei)
                .params("userId", userId)
                .tag("deleteAdamin")
                .execute(stringCallback);
    }

    // 通过手机号 验证码可以当不是管理员删除
    public static void getAdminByPhone(String imei,String phoneNumber, String captcha, StringCallback stringCallback) {
        // Posts under /user/, not /qyUser/ as getAdamin does, and adds the captcha to the phone
        // number and IMEI.
        OkGo.<String>post( HTTP_URL+ "/user/checkIsAdminUser")
                .params("imei", imei)
                .params("phoneNumber", phoneNumber)
                .params("captcha", captcha)
                .tag("getAdminByPhone")
                .execute(stringCallback);
    }

    // 通过人脸识别 当不是管理员删除
    public static void getAdminByFace(String imei, int userId, StringCallback stringCallback) {
        // Sends only imei and userId; no image goes with this request.
        OkGo.<String>post( HTTP_URL+ "/user/checkIsAdminUserFace")
                .params("imei", imei)
                .params("userId", userId)
                .tag("getAdminByFace")
                .execute(stringCallback);
    }

    // 取全部员工面部图片
    public static void getFlies(String imei, StringCallback stringCallback) {
        // Only the IMEI is sent, with no token. The reply is passed on as a raw string.
        OkGo.<String>post( HTTP_URL+ "/qyUser/getAllFaceInfo")
                .params("imei", imei)
                .tag("getFlies")
                .execute(stringCallback);
    }

    // 下载图片文件
    public static void download(String path, FileCallback callback) {
        OkGo.<File>get(  "https://"+path)
                .tag("download")
                .execute(callback);
    }

    // 下载图片Bitmap
    public static void download(String path, BitmapCallback callback) {
        // Follows the same URL rule as the File overload. Java picks the overload from the
        // callback's static type, and both overloads share the tag "download".
        OkGo.<Bitmap>get("https://"+path)
                .tag("download")
                .execute(callback);
    }

    // 学生管理-取学生列表
    public static void getStudentList(String imei,String token, StringCallback stringCallback) {
        // Needs both the token header and the imei form field.
        OkGo.<String>post( HTTP_URL+ "/student/list")
                .headers("Authorization", "Bearer " + token)
                .params("imei", imei)
                .tag("getStudentList")
                .execute(stringCallback);
    }

    // 人员管理-取人员列表
    public static void getPersonList(String imei,String token, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/qyUser/listAll")
                .headers("Authorization", "Bearer " + token)
                .params("imei", imei)
                .tag("getPersonList")
                .execute(stringCallback);
    }

    // 上传图片文件
    public static void UploadFile(File file, StringCallback stringCallback) {
        // Passing a File as a parameter makes OkGo send a multipart body with the part named
        // "file". No token header is added.
        OkGo.<String>post( HTTP_URL+ "/oss/upload")
                .params("file", file)
                .tag("UploadFile")
                .execute(stringCallback);
    }

    // 护理服务 学生注册
    public static void setStudentRegister(String realname, int gender, String birthday,String imei,String token, StringCallback stringCallback) {
        // All three setStudentRegister overloads and both setPersonRegister overloads post to the
        // same endpoint. type is fixed at 1 in every student overload and at 2 in every person
        // overload, and that field alone separates the two kinds of record.
        OkGo.<String>post( HTTP_URL+ "/student/addStudentOruser")
                .headers("Authorization", "Bearer " + token)
                .params("type", 1)
                .params("imei", imei)
                .params("realname", realname)
                .params("gender", gender)
                .params("birthday", birthday)
                .tag("setStudentRegister")
                .execute(stringCallback);
    }

    // 标签 学生注册
    public static void setStudentRegister(String tagIds, String realname, int gender, String birthday,String imei,String token, StringCallback stringCallback) {
        // tagIds is a single String, so a caller with several ids must join them into one value
        // before calling. Java tells this overload apart by its 7 parameters, against 6 for the
        // plain one.
        OkGo.<String>post( HTTP_URL+ "/student/addStudentOruser")
                .headers("Authorization", "Bearer " + token)
                .params("type", 1)
                .params("imei", imei)
                .params("realname", realname)
                .params("gender", gender)
                .params("birthday", birthday)
                .params("tagIds", tagIds)
                .tag("setStudentRegister")
                .execute(stringCallback);
    }

    // 护理服务 人员注册
    public static void setPersonRegister(String realname, String mobile, int isManager,String imei,String token, StringCallback stringCallback) {
        // Sends mobile and isManager instead of gender and birthday. isManager is an int flag sent
        // as text.
        OkGo.<String>post( HTTP_URL+ "/student/addStudentOruser")
                .headers("Authorization", "Bearer " + token)
                .params("type", 2)
                .params("imei", imei)
                .params("realname", realname)
                .params("mobile", mobile)
                .params("isManager", isManager)
                .tag("setPersonRegister")
                .execute(stringCallback);
    }

    // 护理服务 学生注册图片
    public static void setStudentRegister(String realname, int gender, String birthday,String faceImgId,String faceModelId,String imei,String token, StringCallback stringCallback) {
        // Adds faceImgId and faceModelId to the plain student fields. With 8 parameters, this
        // overload cannot be confused with the 6- and 7-parameter ones.
        OkGo.<String>post( HTTP_URL+ "/student/addStudentOruser")
                .headers("Authorization", "Bearer " + token)
                .params("type", 1)
                .params("imei", imei)
                .params("realname", realname)
                .params("gender", gender)
                .params("birthday", birthday)
                .params("faceImgId", faceImgId)
                .params("faceModelId", faceModelId)
                .tag("setStudentRegister")
                .execute(stringCallback);
    }

    // 护理服务 人员注册图片
    public static void setPersonRegister(String realname, String mobile, int isManager,String faceImgId,String faceModelId,String imei,String token, StringCallback stringCallback) {
        // Adds faceImgId and faceModelId to the plain person fields; it takes 8 parameters against
        // 6 for the plain person overload.
        OkGo.<String>post( HTTP_URL+ "/student/addStudentOruser")
                .headers("Authorization", "Bearer " + token)
                .params("type", 2)
                .params("imei", imei)
                .params("realname", realname)
                .params("mobile", mobile)
                .params("isManager", isManager)
                .params("faceImgId", faceImgId)
                .params("faceModelId", faceModelId)
                .tag("setPersonRegister")
                .execute(stringCallback);
    }

    // 护理服务 学生信息回显
    public static void getStudentInfo(int studentId,String token, StringCallback stringCallback) {
        // The server expects the key "studentId" here but "id" in getPersonInfo, so the two
        // requests cannot share one field name.
        OkGo.<String>post( HTTP_URL+ "/student/details")
                .headers("Authorization", "Bearer " + token)
                .params("studentId", studentId)
                .tag("getStudentInfo")
                .execute(stringCallback);
    }

    // 护理服务 人员信息回显
    public static void getPersonInfo(int id,String token, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/qyUser/details")
                .headers("Authorization", "Bearer " + token)
                .params("id", id)
                .tag("getPersonInfo")
                .execute(stringCallback);
    }

    // 护理服务 删除人员
    public static void deletePerson(int id, String token, StringCallback stringCallback) {
        // The id goes into the path, not into a form field: id 42 posts to HTTP_URL +
        // "/qyUser/delete/42", and no form fields are added.
        OkGo.<String>post(HTTP_URL + "/qyUser/delete/" + id)
                .headers("Authorization", "Bearer " + token)
                .tag("deletePerson")
                .execute(stringCallback);
    }

    // 护理服务 删除学生
    public static void deleteStudent(int id, String token, StringCallback stringCallback) {
        // Uses the same path scheme as deletePerson. The endpoint is named batchDelete, but only
        // one int id is ever put into the path here.
        OkGo.<String>post(HTTP_URL + "/student/batchDelete/" + id)
                .headers("Authorization", "Bearer " + token)
                .tag("deleteStudent")
                .execute(stringCallback);
    }

    // 护理服务 重新注册
    public static void setResetRegister(int type, int id ,String imei,String faceImgId,String faceModelId,String token, StringCallback stringCallback) {
        // type is passed through unchanged, unlike the register calls, which fix it at 1 or 2.
        // This lets one call update either kind of record.
        OkGo.<String>post( HTTP_URL+ "/student/updateFaceInfo")
                .headers("Authorization", "Bearer " + token)
                .params("type", type)
                .params("id", id)
                .params("imei", imei)
                .params("faceImgId", faceImgId)
                .params("faceModelId", faceModelId)
                .tag("setResetRegister")
                .execute(stringCallback);
    }

    // 课程管理获取课程详情
    public static void getSchedule(String checkinTime,int corpId, int id,int type, StringCallback stringCallback) {
        // checkinTime is sent as the caller's string with no formatting, so its format must match
        // what the server parses. No token is sent.
        OkGo.<String>post( HTTP_URL+ "/faceCheckin/getDateScheduleDetails")
                .params("checkinTime", checkinTime)
                .params("corpId", corpId)
                .params("id", id)
                .params("type", type)
                .tag("getSchedule")
                .execute(stringCallback);
    }

    // 课程签到 获取课程列表
    public static void getScheduleList(String chooseDate,int corpId, StringCallback stringCallback) {
        // chooseDate is likewise sent unformatted, together with corpId.
        OkGo.<String>post( HTTP_URL+ "/faceCheckin/getCorpScheduleList")
                .params("chooseDate", chooseDate)
                .params("corpId", corpId)
                .tag("getScheduleList")
                .execute(stringCallback);
    }

    // 课程签到 签到提交
    public static void scheduleSingIn(String checkinTime,int corpId,int classScheduleId,int studentId,int type,String checkinPhotoId, StringCallback stringCallback) {
        // Form fields are written in a different order from the parameters (type last), which has
        // no effect on a form-encoded body. No token is sent.
        OkGo.<String>post( HTTP_URL+ "/faceCheckin/checkinSubmit")
                .params("checkinTime", checkinTime)
                .params("corpId", corpId)
                .params("classScheduleId", classScheduleId)
                .params("studentId", studentId)
                .params("checkinPhotoId", checkinPhotoId)
                .params("type", type)
                .tag("ScheduleSingIn")
                .execute(stringCallback);
    }

    // 签到历史 查询签到记录
    public static void getCheckin(int corpId,int classScheduleId, StringCallback stringCallback) {
        // No token is sent; records are selected only by classScheduleId and corpId.
        OkGo.<String>post( HTTP_URL+ "/checkin/record")
                .params("classScheduleId", classScheduleId)
                .params("corpId", corpId)
                .tag("getCheckin")
                .execute(stringCallback);
    }

    // 签到历史 按日查询课程
    public static void getCourseDate(int corpId, int year, int month, StringCallback stringCallback) {
        // year and month go out as separate int fields, not as one date string like chooseDate.
        OkGo.<String>post( HTTP_URL+ "/faceCheckin/getCourseDateList")
                .params("corpId", corpId)
                .params("year", year)
                .params("month",month)
                .tag("getCourseDate")
                .execute(stringCallback);
    }

    // 课程签到 更新员工图片注册老师
    public static void setQyUser(int corpId, int teacherId, String teacherName, String token, StringCallback stringCallback) {
        // Uses the keys teacherId and teacherName, while setStudentUser uses id and studentName
        // for the same shape of update.
        OkGo.<String>post( HTTP_URL+ "/qyUser/updateFaceTeacher")
                .headers("Authorization", "Bearer " + token)
                .params("corpId", corpId)
                .params("teacherId", teacherId)
                .params("teacherName", teacherName)
                .tag("setQyUser")
                .execute(stringCallback);
    }

    // 课程签到 更新学生图片注册老师
    public static void setStudentUser(int corpId, int id, String studentName, String token, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/student/updateStudentForApp")
                .headers("Authorization", "Bearer " + token)
                .params("corpId", corpId)
                .params("id", id)
                .params("studentName", studentName)
                .tag("setStudentUser")
                .execute(stringCallback);
    }

    // 版本更新
    public static void getUpdate(int type, StringCallback stringCallback) {
        // Because this is a GET, OkGo appends type to the query string: type 1 requests
        // ".../faceApp/getFaceAppVersion?type=1".
        OkGo.<String>get(HTTP_URL + "/faceApp/getFaceAppVersion")
                .params("type", type)
                .tag("getUpdate")
                .execute(stringCallback);
    }

    // 查询登录用户信息
    public static void getLoginUser(String token, StringCallback stringCallback) {
        // Sends no form fields; the user is identified only through the Authorization header.
        OkGo.<String>post( HTTP_URL+ "/user/queryLoginUser")
                .headers("Authorization", "Bearer " + token)
                .tag("getLoginUser")
                .execute(stringCallback);
    }

    // 微信支付
    public static void wxPay(int corpId, StringCallback stringCallback) {
        // Creates the order from corpId alone, without a token. wxPayOrder later looks an order up
        // by its outTradeNo string.
        OkGo.<String>post( HTTP_URL+ "/wx/pay/createOrder")
                .params("corpId", corpId)
                .tag("wxPay")
                .execute(stringCallback);
    }

    // 微信支付订单回显
    public static void wxPayOrder(String outTradeNo, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/wx/pay/getWxOrderByOutTradeNo")
                .params("outTradeNo", outTradeNo)
                .tag("wxPayOrder")
                .execute(stringCallback);
    }

    // 标签 新增标签
    public static void addLabel(int corpId,String tagName, String token, StringCallback stringCallback) {
        OkGo.<String>post( HTTP_URL+ "/student-tag/createForApp")
                .headers("Authorization", "Bearer " + token)
                .params("corpId", corpId)
                .params("tagName", tagName)
                .tag("addLabel")
                .execute(stringCallback);
    }

    // 标签 取标签列表
    public static void getLabel(int corpId, String token, StringCallback stringCallback) {
        // corpId goes into the path of a GET: corpId 5 requests HTTP_URL + "/student-tag/list/5",
        // with no query fields.
        OkGo.<String>get( HTTP_URL+ "/student-tag/list/"+corpId)
                .headers("Authorization", "Bearer " + token)
                .tag("getLabel")
                .execute(stringCallback);
    }

    // 标签 设置标签
    public static void saveLabel(int corpId, int id, String tagIds, String token, StringCallback stringCallback) {
        // tagIds is the same single-string form as in the tagIds overload of setStudentRegister,
        // and id selects the record being tagged.
        OkGo.<String>post( HTTP_URL+ "/student-tag/updateStudentTagForAPP")
                .headers("Authorization", "Bearer " + token)
                .params("corpId", corpId)
                .params("id", id)
                .params("tagIds", tagIds)
                .tag("saveLabel")
                .execute(stringCallback);
    }
}
