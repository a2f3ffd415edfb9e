package com.quaviro.module.interFace;

/**
 * 权限申请结果
 */
public interface IPermissionsListener {
    void onPermissionsSuccess();

    void onPermissionsFail();
}
