package com.galnorix.tianni.wxapi;

/**
 * Calls into the SDKs, each receiving a JSON string from Unity. DDWXEntryActivity implements
 * these, and SDKSendCommon can reach them by name.
 */
public interface ISDKMethod {

        /**
         * SDK登录
         *
         * @param dataStr
         */
        void SDKLogin(String dataStr);

        /**
         * SDK 初始化
         *
         * @param dataStr
         */
        void SDKInit(String dataStr);

        /**
         * 发送角色信息
         *
         * @param dataStr
         */
        void SDKSendRoleInfo(String dataStr);

        /**
         * 用户创建角色
         * dataStr
         */
        void TurboAgentCreateRole(String dataStr);

        /**
         * 用户开始充值
         *
         * @param dataStr
         */
         void SDKRecharge(String dataStr);

        /**
         * 用户退出
         *
         * @param dataStr
         */
         void SDKQuit(String dataStr);

        /**
         * 用户同意
         *
         * @param dataStr
         */
         void SDKSetOnUserAgreed(String dataStr);

        /**
         * 发送注册渠道
         *
         * @param dataStr
         */
        void SDKSendSign(String dataStr);
        /**
         * 发送充值渠道
         *
         * @param dataStr
         */
        void SDKSendRecharge(String dataStr);
        /**
         * 发送登录渠道
         *
         * @param dataStr
         */
        void SDKSendLogin(String dataStr);
        /**
         * Ends the user session; DDWXEntryActivity clears the AppLog user id here.
         */
        void SDKSendOutGame(String dataStr);
}
