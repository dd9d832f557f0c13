/*
 * Holds the package-wide string table the SDK reads: result codes and their Chinese messages,
 * request and JSON key names, and service paths appended to a host after the https prefix. Every
 * field is protected static but not final, so package code or a subclass can reassign one and
 * every reader then sees the new value. The device model field is built once at class load by
 * joining Build.BRAND and Build.MODEL with a colon, so brand "Acme" and model "X1" give "Acme:X1".
 */
package cn.com.talrenia;

import android.os.Build;

public class SdkConstants {

    /**
     * Codes are kept as strings, not numbers, so they drop straight into a Result and compare as
     * text; success is "200" and other outcomes use other values.
     */
    protected static String codeError20001 = "20001";
    protected static String codeSuccess = "200";
    protected static String codeError20013 = "20013";
    /**
     * Messages pair with codes by name; initiSDk's failure path appends the HTTP error text to
     * this message, so the result reads as this prefix followed by that text.
     */
    protected static String messageInternalError = "内部错误！";
    protected static String messageCertParseError = "证书解析失败";
    protected static String codeInternalError = "10005";
    protected static String messageCertNotExist = "证书不存在";
    protected static String codeParseError = "10000";
    protected static String schemePrefix = "https://";
    protected static String codeParamEmpty = "10002";
    protected static String defaultUid = "000000";
    protected static String codeSdkReady = "20000";
    protected static String messageSuccess = "操作成功！";
    protected static String codeError10004 = "10004";
    // 设备型号
    protected static String deviceModelInfo = Build.BRAND + ":" + Build.MODEL;
    // 系统版本
    protected static String systemVersion = Build.VERSION.RELEASE;
    protected static String messageParamEmpty = "参数不能为空";
    protected static String messageCertExist = "证书已存在，无法再下载证书！";
    /**
     * Thirty-six characters: the ten digits followed by the uppercase letters A to Z, in order.
     */
    protected static String alphanumericChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Lowercase "get"; initiSDk passes it to setMethod after building its request with
     * HttpRequest.POST.
     */
    protected static String methodGet = "get";
    /**
     * Key names from here on are plain text, so a misspelt key still compiles and only changes
     * what is sent or read.
     */
    protected static String keyMobileNo = "mobileNo";
    protected static String keyCertNum = "certNum";
    protected static String keyCustName = "custName";
    protected static String keyPhoneType = "phoneType";
    protected static String keyAccessIden = "accessIden";
    protected static String keyProjectIden = "projectIden";
    protected static String keyPhoneModel = "phoneModel";
    protected static String keySysVersion = "sysVersion";
    protected static String keyCode = "code";
    protected static String keyMsg = "msg";
    protected static String keyObject = "object";
    protected static String keyOpenIden = "openIden";
    protected static String keyRandomIden = "randomIden";
    protected static String separatorAt = "@";
    protected static String valueOne = "1";
    /**
     * A standard algorithm name accepted by Java's MessageDigest.getInstance.
     */
    protected static String algorithmMd5 = "MD5";
    protected static String sdkName = "talreNia";
    // 获取接口ip地址
    protected static String pathGetServiceIp = "/YunDun/api/getServiceIp";
    protected static String codeInitFail = "20012";
    /**
     * initiSDk sends this value under the ipIden key as its only request parameter.
     */
    protected static String keyXaIpName = "XA_IP";
    protected static String keyXaIpValue = "xaIp";
    protected static String keyIpIden = "ipIden";
    protected static String messageInitSuccess = "初始化成功！";
    protected static String messageInitFail = "初始化失败!";
    // 证书申请并下载
    protected static String pathRequestCertDouble = "/YunDun/api/requestCertDouble";
    protected static String pathSaveDownInfo = "/YunDun/api/saveDownInfo";
    protected static String codeSaveCertDouble = "20008";
    protected static String messageCertDownLoadError = "证书下载失败！";
    protected static String messageCertDownloadSuccess = "证书下载成功！";
    protected static String codeServerError = "61000005";
    protected static String pathRefreshCertDouble = "/YunDun/server/refreshSDKByCertO";
    protected static String keyCertO = "certO";
    // 删除证书
    protected static String pathDeleteCert = "/YunDun/api/deleteCert";
    protected static String codeDeleteCert = "20009";
    protected static String messageDeleteCertFail = "删除证书失败！";
    protected static String messageDeleteCertSuccess = "删除证书成功！";
    // 修改pin
    protected static String pathModifyPin = "/YunDun/api/changePin";
    protected static String codePinModifyError = "20004";
    protected static String codeError20017 = "20017";
    protected static String messagePinModifyError = "修改证书PIN失败！";
    protected static String messagePinModifySuccess = "修改证书PIN成功！";
    protected static String codeVerifyPin = "20003";
    protected static String messagePinCorrect = "PIN码正确！";
    protected static String messagePinWrong = "PIN码错误！";
    protected static String messageRemainingRetries = "剩余错误次数：";
    // 证书更新
    protected static String pathUpdateCertO = "/YunDun/api/updateCert";
    protected static String codeUpdateCert = "20010";
    protected static String messageUpdateCertSuccess = "更新证书成功！";
    protected static String messageUpdateCertFail = "更新证书失败！";
    protected static String messageRawSignFail = "裸签失败！";
    protected static String messageRawSignSuccess = "裸签成功！";
    protected static String codeRawSign = "20002";
    protected static String messageEncryptFail = "加密失败！";
    protected static String codeEncrypt = "200015";
    protected static String messageDecryptFail = "解密失败！";
    protected static String codeDecrypt = "200016";
    protected static String messageTimeout = "网络请求超时，请重试！";
    protected static String messageServerException = "服务器异常";
    protected static String messageCheckNetwork = "请检查网络";
    protected static String dataFormatError = "数据格式错误";
    protected static String messageRawVerifyFail = "raw签名验证失败！";
    protected static String codeRawVerify = "20005";
}
