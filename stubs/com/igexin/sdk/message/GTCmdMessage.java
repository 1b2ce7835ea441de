// Stand-in for the Getui push SDK (com.igexin.sdk, not available here): the result of a push
// command. The stand-in runs no commands, so it never makes one; callers use it as a type only.
package com.igexin.sdk.message;

/**
 * Empty, whereas the SDK's GTCmdMessage carries fields such as the command's action.
 */
public class GTCmdMessage {
}
