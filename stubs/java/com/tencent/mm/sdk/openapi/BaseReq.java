// Stand-in for the WeChat SDK's request type (com.tencent.mm.sdk.openapi), which no registry serves.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
