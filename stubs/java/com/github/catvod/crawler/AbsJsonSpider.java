// Stand-in for the catvod built-in type 1 spider (library not served): a video-CMS site answering
// in JSON; the requests are CmsSpider's, the answer is already in the form the app reads.
package com.github.catvod.crawler;

import org.json.JSONObject;

public class AbsJsonSpider extends CmsSpider {

    @Override
    protected JSONObject parse(String body) throws Exception {
        return new JSONObject(body.trim());
    }
}
