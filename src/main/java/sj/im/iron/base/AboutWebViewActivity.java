package sj.im.iron.base;

/**
 * 关于页的协议入口 (AboutActivity "protocol" item): the same user agreement as the login page.
 */
public class AboutWebViewActivity extends BaseWebViewActivity {
}
