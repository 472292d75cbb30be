// Stand-in for the Umeng update SDK: the update server's answer (the stand-in never offers an update).
package com.umeng.update;

public class UpdateResponse {
}
