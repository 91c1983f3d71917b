#!/usr/bin/python3
"""Stand-in server for tests and the example: NOT a vendor service, NOT vendor code.

It answers, on 127.0.0.1 (HTTPS :443 and plain HTTP :80, same handlers), the outside
calls the library makes, as far as the library's callers need them:

  dysmsapi.aliyuncs.com   Aliyun SendSms (RPC style, HMAC-SHA1 signature)  -> AliyunSms
  api.ai.qq.com           Tencent AI OCR /fcgi-bin/ocr/<api> (MD5 sign)     -> TencentOcr
  api.mch.weixin.qq.com   WeChat Pay v2 /pay/* (XML, MD5 sign)            -> WechatPay
  api.weixin.qq.com       WeChat official account / mini program API (JSON) -> WechatApi
  qyapi.weixin.qq.com     work WeChat API (members, departments, messages)  -> WechatWork

Each host is one class with handle(req) -> (status, content_type, body bytes); the
Host header picks the class (see HOSTS at the bottom). Standard library only; OCR
text comes from Debian's `tesseract`. Settings come from environment variables, see
CONFIG. Written from the callers in src/main/java; see stubs/README.md.
"""
import base64
import datetime
import hashlib
import hmac
import json
import os
import re
import ssl
import subprocess
import sys
import tempfile
import threading
import time
import uuid
from email import policy as email_policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, quote_plus, urlsplit
from xml.etree import ElementTree

HERE = os.path.dirname(os.path.abspath(__file__))
RUN_DIR = os.path.join(HERE, ".run")

CONFIG = {
    "aliyun_key_id": os.environ.get("STUB_ALIYUN_ACCESS_KEY_ID", "stub-key-id"),
    "aliyun_secret": os.environ.get("STUB_ALIYUN_ACCESS_SECRET", "stub-key-secret"),
    "ocr_app_id": os.environ.get("STUB_OCR_APP_ID", "10000"),
    "ocr_app_key": os.environ.get("STUB_OCR_APP_KEY", "stub-app-key"),
    "wxpay_app_id": os.environ.get("STUB_WXPAY_APP_ID", "wxstubpay"),
    "wxpay_mch_id": os.environ.get("STUB_WXPAY_MCH_ID", "1900000000"),
    "wxpay_mch_key": os.environ.get("STUB_WXPAY_MCH_KEY", "stub-mch-key-0123456789abcdefghij"),
    "wxmp_app_id": os.environ.get("STUB_WXMP_APP_ID", "wxstubmp"),
    "wxmp_secret": os.environ.get("STUB_WXMP_SECRET", "stub-mp-secret"),
    "wxma_app_id": os.environ.get("STUB_WXMA_APP_ID", "wxstubma"),
    "wxma_secret": os.environ.get("STUB_WXMA_SECRET", "stub-ma-secret"),
    "wxcp_corp_id": os.environ.get("STUB_WXCP_CORP_ID", "wwstubcorp"),
    "wxcp_agent_id": os.environ.get("STUB_WXCP_AGENT_ID", "1000002"),
    "wxcp_secret": os.environ.get("STUB_WXCP_SECRET", "stub-cp-secret"),
}


class Request:
    """What a host handler sees: method, path, query/form parameters, headers, raw body."""

    def __init__(self, method, target, headers, body):
        parts = urlsplit(target)
        self.method, self.path, self.headers, self.body = method, parts.path, headers, body
        self.query = dict(parse_qsl(parts.query, keep_blank_values=True))
        ctype = headers.get("Content-Type", "")
        self.form = {}
        if body and "application/x-www-form-urlencoded" in ctype:
            self.form = dict(parse_qsl(body.decode("utf-8"), keep_blank_values=True))


def json_answer(status, obj):
    return status, "application/json;charset=utf-8", json.dumps(obj, ensure_ascii=False).encode()


class AliyunSms:
    """dysmsapi.aliyuncs.com: RPC call Action=SendSms, Version=2017-05-25.

    aliyun-java-sdk-core 4.x puts every parameter in the query string (body empty); a form
    body is accepted too. Signature: Base64(HMAC-SHA1(secret + "&",
    METHOD + "&%2F&" + pe(sorted "pe(k)=pe(v)" joined by "&"))), pe = RFC 3986 encoding.
    Transport errors (bad key, bad signature, missing parameter) are HTTP 4xx so the SDK
    throws ClientException; business errors are HTTP 200 with Code != "OK".
    """

    def __init__(self):
        self.lock = threading.Lock()
        self.nonces = set()

    @staticmethod
    def pe(s):
        return quote(s, safe="~")

    def error(self, status, code, message, request_id):
        return json_answer(status, {"RequestId": request_id, "HostId": "dysmsapi.aliyuncs.com",
                                    "Code": code, "Message": message})

    def handle(self, req):
        rid = str(uuid.uuid4()).upper()
        p = dict(req.form)
        p.update(req.query)
        key_id = p.get("AccessKeyId", "")
        if not key_id:
            return self.error(400, "MissingAccessKeyId", "AccessKeyId is mandatory for this action.", rid)
        if key_id != CONFIG["aliyun_key_id"]:
            return self.error(404, "InvalidAccessKeyId.NotFound", "Specified access key is not found.", rid)
        given = p.pop("Signature", "")
        canonical = "&".join(self.pe(k) + "=" + self.pe(v) for k, v in sorted(p.items()))
        to_sign = req.method + "&" + self.pe("/") + "&" + self.pe(canonical)
        mac = hmac.new((CONFIG["aliyun_secret"] + "&").encode(), to_sign.encode(), hashlib.sha1)
        if not hmac.compare_digest(given, base64.b64encode(mac.digest()).decode()):
            return self.error(400, "SignatureDoesNotMatch", "Specified signature is not matched with our "
                              "calculation. server string to sign is:" + to_sign, rid)
        try:
            stamp = datetime.datetime.strptime(p.get("Timestamp", ""), "%Y-%m-%dT%H:%M:%SZ")
            skew = abs(time.time() - stamp.replace(tzinfo=datetime.timezone.utc).timestamp())
        except ValueError:
            return self.error(400, "InvalidTimeStamp.Format", "Specified time stamp or date value is not well formatted.", rid)
        if skew > 900:
            return self.error(400, "InvalidTimeStamp.Expired", "Specified time stamp or date value is expired.", rid)
        with self.lock:
            if p.get("SignatureNonce") in self.nonces:
                return self.error(400, "SignatureNonceUsed", "Specified signature nonce was used already.", rid)
            self.nonces.add(p.get("SignatureNonce"))
        if p.get("Action") != "SendSms" or p.get("Version") != "2017-05-25":
            return self.error(404, "InvalidApi.NotFound", "Specified api is not found, please check your url and method.", rid)
        for name in ("PhoneNumbers", "SignName", "TemplateCode"):
            if not p.get(name):
                return self.error(400, "Missing" + name, name + " is mandatory for this action.", rid)

        phones = p["PhoneNumbers"].split(",")
        if any(not re.fullmatch(r"1\d{10}", ph) for ph in phones):
            return json_answer(200, {"RequestId": rid, "Code": "isv.MOBILE_NUMBER_ILLEGAL", "Message": "非法手机号"})
        template_param = p.get("TemplateParam")
        if template_param:
            try:
                if not isinstance(json.loads(template_param), dict):
                    raise ValueError
            except ValueError:
                return json_answer(200, {"RequestId": rid, "Code": "isv.INVALID_JSON_PARAM", "Message": "JSON参数不合法，只接受字符串值"})
        biz_id = "%d^%d" % (time.time_ns() // 1000, uuid.uuid4().int % 10 ** 6)
        record = {"time": datetime.datetime.now().astimezone().isoformat(timespec="seconds"),
                  "phones": phones, "sign_name": p["SignName"], "template_code": p["TemplateCode"],
                  "template_param": template_param, "biz_id": biz_id, "request_id": rid}
        with self.lock:
            os.makedirs(RUN_DIR, exist_ok=True)
            with open(os.path.join(RUN_DIR, "sms.jsonl"), "a", encoding="utf-8") as f:
                f.write(json.dumps(record, ensure_ascii=False) + "\n")
        return json_answer(200, {"Message": "OK", "RequestId": rid, "BizId": biz_id, "Code": "OK"})


class TencentOcr:
    """api.ai.qq.com: POST /fcgi-bin/ocr/<api>, form fields app_id, time_stamp, nonce_str,
    image (base64), optional card_type/type, and sign = upper(MD5(encoded sorted params
    without sign + "&app_key=" + key)), encoded like java.net.URLEncoder (space as '+').
    Always HTTP 200 with {"ret": int, "msg": str, "data": {...}}; data is an object even on
    errors. Text comes from tesseract; each recognized line is one item_list entry.
    """

    APIS = {"ocr_generalocr", "ocr_idcardocr", "ocr_creditcardocr", "ocr_plateocr",
            "ocr_bcocr", "ocr_bizlicenseocr", "ocr_driverlicenseocr"}
    # Labels printed on a Chinese ID card, front (card_type 0) and back (card_type 1).
    ID_LABELS = {"name": "姓名", "sex": "性别", "nation": "民族", "birth": "出生", "address": "住址",
                 "id": "公民身份号码", "authority": "签发机关", "valid_date": "有效期限"}

    @staticmethod
    def java_urlencode(s):
        # java.net.URLEncoder keeps a-z A-Z 0-9 . - * _ and turns space into '+'.
        return quote_plus(s, safe="*").replace("~", "%7E")

    @staticmethod
    def fail(ret, msg):
        return json_answer(200, {"ret": ret, "msg": msg, "data": {}})

    def handle(self, req):
        api = req.path.rsplit("/", 1)[-1]
        if req.method != "POST" or not req.path.startswith("/fcgi-bin/ocr/") or api not in self.APIS:
            return self.fail(16394, "api not found: " + req.path)
        p = dict(req.query)
        p.update(req.form)
        for ret, name in ((16385, "app_id"), (16386, "time_stamp"), (16387, "nonce_str"), (16388, "sign")):
            if not p.get(name):
                return self.fail(ret, "missing param " + name)
        if p["app_id"] != CONFIG["ocr_app_id"]:
            return self.fail(16389, "app_id not found or no permission for this api")
        given = p.pop("sign")
        plain = "&".join(self.java_urlencode(k) + "=" + self.java_urlencode(v) for k, v in sorted(p.items()))
        if given != hashlib.md5((plain + "&app_key=" + CONFIG["ocr_app_key"]).encode()).hexdigest().upper():
            return self.fail(16388, "sign invalid")
        if not p["time_stamp"].isdigit() or abs(time.time() - int(p["time_stamp"])) > 300:
            return self.fail(16390, "time_stamp invalid or expired")
        try:
            image = base64.b64decode(p.get("image", ""), validate=True)
        except ValueError:
            image = b""
        if not image:
            return self.fail(16415, "image empty or not base64")
        lines = self.tesseract(image)
        if lines is None:
            return self.fail(16415, "image can not be recognized")

        full = "\n".join(l["itemstring"] for l in lines)
        if api == "ocr_generalocr":
            data = {"item_list": lines}
        elif api == "ocr_idcardocr":
            data = self.id_card(p.get("card_type", "0"), full, p["image"])
            data["item_list"] = lines
        else:
            data = {"text": full, "item_list": lines}
            if api == "ocr_driverlicenseocr":
                data["type"] = int(p.get("type", "0"))  # 0 行驶证, 1 驾驶证
        return json_answer(200, {"ret": 0, "msg": "ok", "data": data})

    @staticmethod
    def tesseract(image):
        """Lines of text found by tesseract, each with its box and mean confidence; None if unreadable."""
        langs = os.environ.get("STUB_OCR_LANG") or ("chi_sim+eng" if os.path.exists(
            "/usr/share/tesseract-ocr/5/tessdata/chi_sim.traineddata") else "eng")
        with tempfile.NamedTemporaryFile(suffix=".img") as f:
            f.write(image)
            f.flush()
            run = subprocess.run(["tesseract", f.name, "stdout", "-l", langs, "tsv"],
                                 capture_output=True, text=True, timeout=120)
        if run.returncode != 0:
            return None
        words = {}
        for row in run.stdout.splitlines()[1:]:
            col = row.split("\t")
            if len(col) == 12 and col[0] == "5" and col[11].strip():
                words.setdefault(tuple(col[1:5]), []).append(col)
        lines = []
        for ws in words.values():
            text = " ".join(w[11].strip() for w in ws)
            text = re.sub(r"(?<=[^\x00-\x7f]) (?=[^\x00-\x7f])", "", text)  # CJK needs no spaces
            x = min(int(w[6]) for w in ws)
            y = min(int(w[7]) for w in ws)
            right = max(int(w[6]) + int(w[8]) for w in ws)
            bottom = max(int(w[7]) + int(w[9]) for w in ws)
            conf = sum(float(w[10]) for w in ws) / len(ws) / 100
            lines.append({"item": "", "itemstring": text, "itemconf": round(conf, 4),
                          "itemcoord": [{"x": x, "y": y, "width": right - x, "height": bottom - y}]})
        return lines

    def id_card(self, card_type, full, image_b64):
        """Fields of an ID card picked from the text by their printed labels (empty when absent)."""
        data = {k: "" for k in self.ID_LABELS}
        flat = re.sub(r"\s+", "", full)
        labels = "|".join(self.ID_LABELS.values())
        for key, label in self.ID_LABELS.items():
            m = re.search(label + r"(.*?)(?=" + labels + r"|$)", flat)
            if m:
                data[key] = m.group(1)
        m = re.search(r"\d{17}[\dXx]", flat)
        if m:
            data["id"] = m.group(0).upper()
            if not data["birth"]:  # as printed on the card: 1990年3月7日 -> 1990/3/7
                data["birth"] = "%s/%d/%d" % (data["id"][6:10], int(data["id"][10:12]), int(data["id"][12:14]))
        data["text"] = full
        data["frontimage"] = image_b64 if card_type == "0" else ""
        data["backimage"] = image_b64 if card_type == "1" else ""
        return data


class WechatPay:
    """api.mch.weixin.qq.com: WeChat Pay v2, XML over HTTPS, as sent by WxJava 3.4.0 (weixin-java-pay):
    POST /pay/unifiedorder, /pay/orderquery, /pay/closeorder. Sign = upper(MD5 or HMAC-SHA256 of the
    sorted non-empty "k=v" pairs except sign, joined by "&", + "&key=" + merchant key); sign_type
    absent means MD5. Answers are signed the same way. return_code FAIL for a bad call (signature,
    merchant), result_code FAIL with err_code for a refused order. Orders live in memory: a query
    answers NOTPAY (or CLOSED after closeorder); nothing here ever marks an order paid.
    """

    def __init__(self):
        self.lock = threading.Lock()
        self.orders = {}  # out_trade_no -> {"key": (trade_type, body, total_fee), "prepay_id", "state"}

    @staticmethod
    def sign(params, sign_type):
        plain = "&".join("%s=%s" % (k, v) for k, v in sorted(params.items()) if v and k != "sign")
        plain += "&key=" + CONFIG["wxpay_mch_key"]
        if sign_type == "HMAC-SHA256":
            return hmac.new(CONFIG["wxpay_mch_key"].encode(), plain.encode(), hashlib.sha256).hexdigest().upper()
        return hashlib.md5(plain.encode()).hexdigest().upper()

    def answer(self, fields, sign_type=None):
        if fields.get("return_code") == "SUCCESS":
            fields.update(appid=CONFIG["wxpay_app_id"], mch_id=CONFIG["wxpay_mch_id"], nonce_str=uuid.uuid4().hex)
            fields["sign"] = self.sign(fields, sign_type)
        xml = "".join("<%s><![CDATA[%s]]></%s>" % (k, v, k) for k, v in fields.items())
        return 200, "text/xml;charset=utf-8", ("<xml>" + xml + "</xml>").encode()

    def result(self, sign_type, err_code=None, err_code_des=None, **fields):
        if err_code:
            fields.update(result_code="FAIL", err_code=err_code, err_code_des=err_code_des)
        else:
            fields["result_code"] = "SUCCESS"
        return self.answer(dict(return_code="SUCCESS", return_msg="OK", **fields), sign_type)

    def handle(self, req):
        if req.method != "POST" or req.path not in ("/pay/unifiedorder", "/pay/orderquery", "/pay/closeorder"):
            return 404, "text/plain", b"not found"
        try:
            p = {e.tag: (e.text or "") for e in ElementTree.fromstring(req.body)}
        except ElementTree.ParseError:
            return self.answer({"return_code": "FAIL", "return_msg": "XML格式错误"})
        sign_type = p.get("sign_type") or "MD5"
        if sign_type not in ("MD5", "HMAC-SHA256"):
            return self.answer({"return_code": "FAIL", "return_msg": "签名类型错误"})
        if p.get("appid") != CONFIG["wxpay_app_id"] or p.get("mch_id") != CONFIG["wxpay_mch_id"]:
            return self.answer({"return_code": "FAIL", "return_msg": "appid和mch_id不匹配"})
        if not p.get("nonce_str") or not hmac.compare_digest(p.get("sign", ""), self.sign(p, sign_type)):
            return self.answer({"return_code": "FAIL", "return_msg": "签名错误"})
        no = p.get("out_trade_no", "")
        with self.lock:
            order = self.orders.get(no)
            if req.path == "/pay/unifiedorder":
                return self.unified_order(p, sign_type, no, order)
            if order is None:
                return self.result(sign_type, "ORDERNOTEXIST", "订单不存在")
            if req.path == "/pay/closeorder":
                order["state"] = "CLOSED"
                return self.result(sign_type)
            return self.result(sign_type, out_trade_no=no, trade_state=order["state"], total_fee=order["key"][2],
                               trade_state_desc="订单已关闭" if order["state"] == "CLOSED" else "订单未支付")

    def unified_order(self, p, sign_type, no, order):
        trade_type = p.get("trade_type", "")
        need = {"JSAPI": "openid", "NATIVE": "product_id", "MWEB": "scene_info", "APP": None}
        if trade_type not in need:
            return self.result(sign_type, "PARAM_ERROR", "trade_type参数错误")
        for name in ("body", "out_trade_no", "spbill_create_ip", "notify_url", need[trade_type]):
            if name and not p.get(name):
                return self.result(sign_type, "PARAM_ERROR", "%s参数缺失" % name)
        if not p.get("total_fee", "").isdigit() or int(p["total_fee"]) < 1:
            return self.result(sign_type, "PARAM_ERROR", "total_fee参数错误")
        key = (trade_type, p["body"], p["total_fee"])
        if order is not None and order["state"] == "CLOSED":
            return self.result(sign_type, "ORDERCLOSED", "订单已关闭")
        if order is not None and order["key"] != key:
            return self.result(sign_type, "INVALID_REQUEST", "201 商户订单号重复")
        if order is None:
            order = self.orders[no] = {"key": key, "state": "NOTPAY",
                                       "prepay_id": "wx%s%s" % (time.strftime("%d%H%M%S"), uuid.uuid4().hex[:24])}
        fields = {"trade_type": trade_type, "prepay_id": order["prepay_id"]}
        if trade_type == "NATIVE":
            fields["code_url"] = "weixin://wxpay/bizpayurl?pr=" + order["prepay_id"][-7:]
        if trade_type == "MWEB":
            fields["mweb_url"] = "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + order["prepay_id"]
        return self.result(sign_type, **fields)


def wx_error(errcode, errmsg):
    """WeChat's error answer: HTTP 200 with a non-zero errcode (WxJava reads errcode, not the status)."""
    return json_answer(200, {"errcode": errcode, "errmsg": errmsg})


def wx_json_body(req):
    try:
        body = json.loads(req.body.decode("utf-8") or "null")
    except ValueError:
        return None
    return body if isinstance(body, dict) else None


def utf8_len(s):
    return len((s or "").encode("utf-8"))


class WechatApi:
    """api.weixin.qq.com: the WeChat official account server API as called by WxJava 3.4.0
    (weixin-java-mp): access token, OAuth2 code -> openid/unionid and user info, user info, QR code
    tickets, menus, template messages and the jsapi ticket; and the mini program's (weixin-java-miniapp)
    jscode2session. Everything is answered from what was asked or made before and kept in memory per
    app id: a code is handed out for an openid through the extra call /stub/code (not WeChat; for a
    mini program it also answers the new session key, which the WeChat client would use to encrypt
    user and phone data), a menu or template made can be read back, and sent template messages can
    be read back through /stub/sent. Errors are HTTP 200 with errcode/errmsg.
    """

    def __init__(self):
        self.lock = threading.Lock()
        self.apps = {CONFIG["wxmp_app_id"]: CONFIG["wxmp_secret"], CONFIG["wxma_app_id"]: CONFIG["wxma_secret"]}
        self.mini_apps = {CONFIG["wxma_app_id"]}  # app ids that are mini programs, the others official accounts
        self.sessions = {}  # (mini program app id, openid) -> session key
        self.tokens = {}  # access_token -> (app id, expires at)
        self.codes = {}  # code -> {"appid", "openid", "scope", "expires", "used"}
        self.oauth_tokens = {}  # OAuth2 access_token -> (app id, openid, scope, expires at)
        self.users = {}  # (app id, openid) -> profile
        self.tickets = {}  # (app id, type) -> (ticket, expires at)
        self.qrcodes = {}  # ticket -> {"appid", "action_name", "scene", "expires"}
        self.menus = {}  # app id -> {"menu": {...}, "conditionalmenu": [...]}
        self.templates = {}  # app id -> [template]
        self.sent = {}  # app id -> [sent message]
        self.msgid = int(time.time())

    @staticmethod
    def new_id(n=32):
        return base64.urlsafe_b64encode(os.urandom(n)).decode().rstrip("=")[:n]

    def handle(self, req):
        p = dict(req.query, **req.form)
        routes = {
            "/cgi-bin/token": self.token,
            "/sns/oauth2/access_token": self.oauth2_access_token,
            "/sns/userinfo": self.oauth2_userinfo,
            "/sns/jscode2session": self.jscode2session,
            "/stub/code": self.stub_code,
            "/stub/sent": self.stub_sent,
        }
        with self.lock:
            if req.path in routes:
                return routes[req.path](req, p)
            app = self.app_of(p.get("access_token", ""))
            if app is None:
                return wx_error(40001, "invalid credential, access_token is invalid or not latest")
            calls = {
                ("GET", "/cgi-bin/user/info"): self.user_info,
                ("POST", "/cgi-bin/qrcode/create"): self.qrcode_create,
                ("POST", "/cgi-bin/menu/create"): self.menu_create,
                ("POST", "/cgi-bin/menu/addconditional"): self.menu_add_conditional,
                ("GET", "/cgi-bin/menu/get"): self.menu_get,
                ("GET", "/cgi-bin/menu/delete"): self.menu_delete,
                ("POST", "/cgi-bin/template/api_add_template"): self.template_add,
                ("GET", "/cgi-bin/template/get_all_private_template"): self.template_list,
                ("POST", "/cgi-bin/message/template/send"): self.template_send,
                ("GET", "/cgi-bin/ticket/getticket"): self.ticket,
            }
            call = calls.get((req.method, req.path))
            if call is None:
                return wx_error(404, "no stand-in for this call: %s %s" % (req.method, req.path))
            return call(app, req, p)

    def app_of(self, token):
        found = self.tokens.get(token)
        if found is None or found[1] < time.time():
            return None
        return found[0]

    def check_app(self, p):
        if p.get("appid") not in self.apps:
            return wx_error(40013, "invalid appid")
        if p.get("secret") != self.apps[p["appid"]]:
            return wx_error(40125, "invalid appsecret")
        return None

    # ---- access token and OAuth2 ----

    def token(self, req, p):
        if p.get("grant_type") != "client_credential":
            return wx_error(40002, "invalid grant_type")
        failed = self.check_app(p)
        if failed:
            return failed
        token = self.new_id(64)
        self.tokens[token] = (p["appid"], time.time() + 7200)
        return json_answer(200, {"access_token": token, "expires_in": 7200})

    def stub_code(self, req, p):
        """Not WeChat: what the user's WeChat client does when they authorize. Records the user's
        profile for the app (fields given are kept, others stay) and hands out a code for them."""
        if p.get("appid") not in self.apps or not p.get("openid"):
            return json_answer(400, {"error": "appid (a configured app) and openid are required"})
        scope = p.get("scope") or "snsapi_base"
        if scope not in ("snsapi_base", "snsapi_userinfo"):
            return json_answer(400, {"error": "scope is snsapi_base or snsapi_userinfo"})
        user = self.users.setdefault((p["appid"], p["openid"]), {"openid": p["openid"], "subscribe": 0, "sex": 0})
        for name in ("unionid", "nickname", "headimgurl", "city", "province", "country"):
            if p.get(name):
                user[name] = p[name]
        for name in ("sex", "subscribe"):
            if p.get(name):
                user[name] = int(p[name])
        if user["subscribe"] and "subscribe_time" not in user:
            user["subscribe_time"] = int(time.time())
        code = self.new_id(32)
        self.codes[code] = {"appid": p["appid"], "openid": p["openid"], "scope": scope,
                            "expires": time.time() + 300, "used": False}
        if p["appid"] not in self.mini_apps:
            return json_answer(200, {"code": code})
        # wx.login() in a mini program starts a new session: a new key (16 bytes, Base64) for AES-128-CBC.
        key = self.sessions[(p["appid"], p["openid"])] = base64.b64encode(os.urandom(16)).decode()
        return json_answer(200, {"code": code, "session_key": key})

    def used_code(self, p):
        """Checks app, secret and code of a code exchange; answers (code, None) or (None, error)."""
        failed = self.check_app(p)
        if failed:
            return None, failed
        code = self.codes.get(p.get("code", "") or p.get("js_code", ""))
        if code is None or code["appid"] != p["appid"]:
            return None, wx_error(40029, "invalid code")
        if code["used"]:
            return None, wx_error(40163, "code been used")
        if code["expires"] < time.time():
            return None, wx_error(42003, "code expired")
        code["used"] = True
        return code, None

    def jscode2session(self, req, p):
        if p.get("grant_type") != "authorization_code":
            return wx_error(40002, "invalid grant_type")
        if p.get("appid") in self.apps and p["appid"] not in self.mini_apps:
            return wx_error(40013, "invalid appid")
        code, failed = self.used_code(p)
        if failed:
            return failed
        answer = {"openid": code["openid"], "session_key": self.sessions[(p["appid"], code["openid"])]}
        unionid = self.users[(p["appid"], code["openid"])].get("unionid")
        if unionid:
            answer["unionid"] = unionid
        return json_answer(200, answer)

    def oauth2_access_token(self, req, p):
        if p.get("grant_type") != "authorization_code":
            return wx_error(40002, "invalid grant_type")
        if p.get("appid") in self.mini_apps:
            return wx_error(40013, "invalid appid")
        code, failed = self.used_code(p)
        if failed:
            return failed
        token = self.new_id(64)
        self.oauth_tokens[token] = (p["appid"], code["openid"], code["scope"], time.time() + 7200)
        answer = {"access_token": token, "expires_in": 7200, "refresh_token": self.new_id(64),
                  "openid": code["openid"], "scope": code["scope"]}
        unionid = self.users[(p["appid"], code["openid"])].get("unionid")
        if unionid:
            answer["unionid"] = unionid
        return json_answer(200, answer)

    def oauth2_userinfo(self, req, p):
        token = self.oauth_tokens.get(p.get("access_token", ""))
        if token is None or token[3] < time.time():
            return wx_error(40001, "invalid credential, access_token is invalid or not latest")
        if token[1] != p.get("openid"):
            return wx_error(40003, "invalid openid")
        if token[2] != "snsapi_userinfo":
            return wx_error(48001, "api unauthorized")
        user = self.users[(token[0], token[1])]
        answer = {k: user.get(k, "") for k in ("openid", "nickname", "province", "city", "country", "headimgurl")}
        answer.update(sex=user.get("sex", 0), privilege=[])
        if user.get("unionid"):
            answer["unionid"] = user["unionid"]
        return json_answer(200, answer)

    # ---- users ----

    def user_info(self, app, req, p):
        user = self.users.get((app, p.get("openid", "")))
        if user is None:
            return wx_error(40003, "invalid openid")
        answer = {"subscribe": user["subscribe"], "openid": user["openid"]}
        if user["subscribe"]:
            answer.update({k: user.get(k, "") for k in ("nickname", "city", "province", "country", "headimgurl")})
            answer.update(sex=user.get("sex", 0), language=p.get("lang") or "zh_CN",
                          subscribe_time=user["subscribe_time"], remark="", groupid=0, tagid_list=[],
                          subscribe_scene="ADD_SCENE_OTHERS", qr_scene=0, qr_scene_str="")
        if user.get("unionid"):
            answer["unionid"] = user["unionid"]
        return json_answer(200, answer)

    # ---- QR codes ----

    def qrcode_create(self, app, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        action = body.get("action_name")
        scene = ((body.get("action_info") or {}).get("scene")) or {}
        if action not in ("QR_SCENE", "QR_STR_SCENE", "QR_LIMIT_SCENE", "QR_LIMIT_STR_SCENE"):
            return wx_error(40097, "invalid args: action_name")
        if action.endswith("STR_SCENE"):
            value = scene.get("scene_str")
            if not isinstance(value, str) or not 1 <= len(value) <= 64:
                return wx_error(40097, "invalid args: scene_str")
        else:
            value = scene.get("scene_id")
            limit = (1, 100000) if action == "QR_LIMIT_SCENE" else (1, 2 ** 32 - 1)
            if not isinstance(value, int) or not limit[0] <= value <= limit[1]:
                return wx_error(40097, "invalid args: scene_id")
        ticket = "gQ" + self.new_id(64)
        answer = {"ticket": ticket, "url": "http://weixin.qq.com/q/" + self.new_id(22)}
        expires = None
        if action in ("QR_SCENE", "QR_STR_SCENE"):
            seconds = body.get("expire_seconds", 60)
            if not isinstance(seconds, int) or not 1 <= seconds <= 2592000:
                return wx_error(40097, "invalid args: expire_seconds")
            answer["expire_seconds"] = seconds
            expires = time.time() + seconds
        self.qrcodes[ticket] = {"appid": app, "action_name": action, "scene": value, "expires": expires}
        return json_answer(200, answer)

    # ---- menus ----

    @staticmethod
    def check_buttons(buttons, top):
        """Checks a (sub) button list as WeChat does; answers None or an error."""
        if not isinstance(buttons, list) or not (1 <= len(buttons) <= (3 if top else 5)):
            return wx_error(40016 if top else 40023, "invalid button size" if top else "invalid sub button size")
        for b in buttons:
            if not isinstance(b, dict) or not 1 <= utf8_len(b.get("name")) <= (16 if top else 60):
                return wx_error(40018 if top else 40025, "invalid button name size" if top else "invalid sub button name size")
            if top and b.get("sub_button"):
                failed = WechatApi.check_buttons(b["sub_button"], False)
                if failed:
                    return failed
                continue
            kind = b.get("type")
            if kind in ("click", "scancode_push", "scancode_waitmsg", "pic_sysphoto", "pic_photo_or_album",
                        "pic_weixin", "location_select"):
                if not 1 <= utf8_len(b.get("key")) <= 128:
                    return wx_error(40019, "invalid button key size")
            elif kind in ("view", "miniprogram"):
                if not re.match(r"https?://", b.get("url") or "") or utf8_len(b.get("url")) > 1024:
                    return wx_error(40055, "invalid button url domain")
                if kind == "miniprogram" and not (b.get("appid") and b.get("pagepath")):
                    return wx_error(40097, "invalid args: miniprogram appid/pagepath")
            elif kind in ("media_id", "view_limited"):
                if not b.get("media_id"):
                    return wx_error(40097, "invalid args: media_id")
            else:
                return wx_error(40017, "invalid button type")
        return None

    @staticmethod
    def stored_buttons(buttons):
        return [dict(b, sub_button=WechatApi.stored_buttons(b.get("sub_button") or [])) for b in buttons]

    def menu_create(self, app, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        failed = self.check_buttons(body.get("button"), True)
        if failed:
            return failed
        # A new default menu replaces the old one and, as on WeChat, drops the conditional menus.
        self.menus[app] = {"menu": {"button": self.stored_buttons(body["button"])}, "conditionalmenu": []}
        return wx_error(0, "ok")

    def menu_add_conditional(self, app, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        if app not in self.menus:
            return wx_error(65303, "there is no selfmenu, please create selfmenu first")
        rule = body.get("matchrule")
        if not isinstance(rule, dict) or not any(rule.values()):
            return wx_error(65304, "match rule empty")
        failed = self.check_buttons(body.get("button"), True)
        if failed:
            return failed
        menuid = str(400000000 + len(self.menus[app]["conditionalmenu"]) + 1)
        self.menus[app]["conditionalmenu"].append(
            {"button": self.stored_buttons(body["button"]), "matchrule": rule, "menuid": menuid})
        return json_answer(200, {"menuid": menuid})

    def menu_get(self, app, req, p):
        menus = self.menus.get(app)
        if menus is None:
            return wx_error(46003, "menu no exist")
        answer = {"menu": menus["menu"]}
        if menus["conditionalmenu"]:
            answer["conditionalmenu"] = menus["conditionalmenu"]
        return json_answer(200, answer)

    def menu_delete(self, app, req, p):
        self.menus.pop(app, None)
        return wx_error(0, "ok")

    # ---- template messages ----

    def template_add(self, app, req, p):
        body = wx_json_body(req)
        short = (body or {}).get("template_id_short")
        if not isinstance(short, str) or not short:
            return wx_error(40037, "invalid template_id_short")
        templates = self.templates.setdefault(app, [])
        if len(templates) >= 25:
            return wx_error(45026, "template num exceeds limit")
        # The stand-in has no template library: every short id gets the same plain layout.
        template = {"template_id": self.new_id(43), "title": "模板" + short, "primary_industry": "IT科技",
                    "deputy_industry": "互联网|电子商务", "template_id_short": short,
                    "content": "{{first.DATA}}\n" + "".join("关键词%d：{{keyword%d.DATA}}\n" % (i, i) for i in range(1, 6))
                               + "{{remark.DATA}}",
                    "example": ""}
        templates.append(template)
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "template_id": template["template_id"]})

    def template_list(self, app, req, p):
        return json_answer(200, {"template_list": [{k: v for k, v in t.items() if k != "template_id_short"}
                                                   for t in self.templates.get(app, [])]})

    def template_send(self, app, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        if not any(t["template_id"] == body.get("template_id") for t in self.templates.get(app, [])):
            return wx_error(40037, "invalid template_id")
        user = self.users.get((app, body.get("touser") or ""))
        if user is None:
            return wx_error(40003, "invalid openid")
        if not user["subscribe"]:
            return wx_error(43004, "require subscribe")
        if not isinstance(body.get("data"), dict):
            return wx_error(47001, "data format error")
        self.msgid += 1
        self.sent.setdefault(app, []).append(dict(body, msgid=self.msgid, time=int(time.time())))
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "msgid": self.msgid})

    def stub_sent(self, req, p):
        """Not WeChat: the template messages sent so far for an app (optionally to one openid)."""
        sent = [m for m in self.sent.get(p.get("appid"), []) if not p.get("touser") or m["touser"] == p["touser"]]
        return json_answer(200, {"messages": sent})

    # ---- jsapi ticket ----

    def ticket(self, app, req, p):
        kind = p.get("type")
        if kind not in ("jsapi", "wx_card"):
            return wx_error(40097, "invalid args: type")
        found = self.tickets.get((app, kind))
        if found is None or found[1] < time.time():
            found = self.tickets[(app, kind)] = (self.new_id(86), time.time() + 7200)
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "ticket": found[0],
                                 "expires_in": int(found[1] - time.time())})


class WechatWork:
    """qyapi.weixin.qq.com: the work WeChat server API as called by WxJava 3.4.0 (weixin-java-cp):
    access token, OAuth2 code -> user id, members (get/create/update/delete/list by department),
    departments (list/create/update/delete), media upload and message send. One corp with one app
    (agent); members, departments, media and sent messages are kept in memory, so what is made reads
    back. Department 1 (the corp) is there from the start. The extra calls /stub/code (a code for a
    member, or for an outsider's openid) and /stub/sent (messages sent) are not WeChat's.
    Errors are HTTP 200 with errcode/errmsg.
    """

    def __init__(self):
        self.lock = threading.Lock()
        self.corp_id, self.agent_id, self.secret = CONFIG["wxcp_corp_id"], int(CONFIG["wxcp_agent_id"]), CONFIG["wxcp_secret"]
        self.tokens = {}  # access_token -> expires at
        self.codes = {}  # code -> {"userid" or "openid", "expires", "used"}
        self.departments = {1: {"id": 1, "name": "stand-in corp", "parentid": 0, "order": 100000000}}
        self.users = {}  # userid -> member
        self.media = {}  # media_id -> (type, size)
        self.sent = []
        self.msgid = int(time.time())

    def handle(self, req):
        p = dict(req.query, **req.form)
        with self.lock:
            if req.path == "/cgi-bin/gettoken":
                return self.token(p)
            if req.path == "/stub/code":
                return self.stub_code(p)
            if req.path == "/stub/sent":
                return json_answer(200, {"messages": self.sent})
            expires = self.tokens.get(p.get("access_token", ""))
            if expires is None or expires < time.time():
                return wx_error(40014, "invalid access_token")
            calls = {
                ("GET", "/cgi-bin/user/getuserinfo"): self.oauth2_user,
                ("GET", "/cgi-bin/user/get"): self.user_get,
                ("POST", "/cgi-bin/user/create"): self.user_create,
                ("POST", "/cgi-bin/user/update"): self.user_update,
                ("GET", "/cgi-bin/user/delete"): self.user_delete,
                ("GET", "/cgi-bin/user/list"): self.user_list,
                ("GET", "/cgi-bin/department/list"): self.department_list,
                ("POST", "/cgi-bin/department/create"): self.department_create,
                ("POST", "/cgi-bin/department/update"): self.department_update,
                ("GET", "/cgi-bin/department/delete"): self.department_delete,
                ("POST", "/cgi-bin/media/upload"): self.media_upload,
                ("POST", "/cgi-bin/message/send"): self.message_send,
            }
            call = calls.get((req.method, req.path))
            if call is None:
                return wx_error(404, "no stand-in for this call: %s %s" % (req.method, req.path))
            return call(req, p)

    def token(self, p):
        if p.get("corpid") != self.corp_id:
            return wx_error(40013, "invalid corpid")
        if p.get("corpsecret") != self.secret:
            return wx_error(40001, "invalid secret")
        token = WechatApi.new_id(64)
        self.tokens[token] = time.time() + 7200
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "access_token": token, "expires_in": 7200})

    def stub_code(self, p):
        """Not WeChat: what the work WeChat client hands the app when a member (userid) or an outsider
        (openid) opens its OAuth2 link."""
        if p.get("userid") in self.users:
            who = {"userid": p["userid"]}
        elif p.get("openid") and not p.get("userid"):
            who = {"openid": p["openid"]}
        else:
            return json_answer(400, {"error": "userid of a member, or openid, is required"})
        code = WechatApi.new_id(32)
        self.codes[code] = dict(who, expires=time.time() + 300, used=False)
        return json_answer(200, {"code": code})

    def oauth2_user(self, req, p):
        if p.get("agentid") != str(self.agent_id):
            return wx_error(40056, "invalid agentid")
        code = self.codes.get(p.get("code", ""))
        if code is None or code["used"] or code["expires"] < time.time():
            return wx_error(40029, "invalid code")
        code["used"] = True
        if "userid" in code:
            return json_answer(200, {"errcode": 0, "errmsg": "ok", "UserId": code["userid"], "DeviceId": ""})
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "OpenId": code["openid"], "DeviceId": ""})

    # ---- members ----

    def user_get(self, req, p):
        user = self.users.get(p.get("userid", ""))
        if user is None:
            return wx_error(60111, "userid not found")
        return json_answer(200, dict(user, errcode=0, errmsg="ok"))

    def check_user(self, body, userid):
        """Checks the fields given for a member as work WeChat does; answers None or an error."""
        if "name" in body and not 1 <= len(body.get("name") or "") <= 64:
            return wx_error(60112, "invalid username")
        if "department" in body:
            departments = body["department"]
            if not isinstance(departments, list) or not departments:
                return wx_error(60003, "department not found")
            if any(d not in self.departments for d in departments):
                return wx_error(60003, "department not found")
        if "gender" in body and str(body["gender"]) not in ("0", "1", "2"):
            return wx_error(60115, "invalid gender")
        if body.get("mobile"):
            if not re.fullmatch(r"1\d{10}", str(body["mobile"])):
                return wx_error(60103, "mobile invalid")
            if any(u["mobile"] == body["mobile"] and u["userid"] != userid for u in self.users.values()):
                return wx_error(60104, "mobile existed")
        if body.get("email"):
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", body["email"]):
                return wx_error(60105, "email invalid")
            if any(u["email"] == body["email"] and u["userid"] != userid for u in self.users.values()):
                return wx_error(60106, "email existed")
        return None

    def user_create(self, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        userid = body.get("userid")
        if not userid:
            return wx_error(41009, "missing userid")
        if not re.fullmatch(r"[A-Za-z0-9_@.\-]{1,64}", userid):
            return wx_error(60101, "invalid userid")
        if userid in self.users:
            return wx_error(60102, "userid existed")
        if not body.get("name"):
            return wx_error(60112, "invalid username")
        if not body.get("department"):
            return wx_error(60003, "department not found")
        if not body.get("mobile") and not body.get("email"):
            return wx_error(60129, "mobile and email can not be both empty")
        failed = self.check_user(body, userid)
        if failed:
            return failed
        user = {"userid": userid, "name": "", "department": [], "order": [], "position": "", "mobile": "",
                "gender": "0", "email": "", "isleader": 0, "avatar": "", "telephone": "", "enable": 1,
                "status": 4, "english_name": "", "hide_mobile": 0}
        user.update({k: v for k, v in body.items() if k in user and k != "status"})
        user["gender"] = str(user["gender"])
        self.users[userid] = user
        return wx_error(0, "created")

    def user_update(self, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        user = self.users.get(body.get("userid") or "")
        if user is None:
            return wx_error(60111, "userid not found")
        failed = self.check_user(body, user["userid"])
        if failed:
            return failed
        user.update({k: v for k, v in body.items() if k in user and k not in ("userid", "status")})
        user["gender"] = str(user["gender"])
        return wx_error(0, "updated")

    def user_delete(self, req, p):
        if self.users.pop(p.get("userid", ""), None) is None:
            return wx_error(60111, "userid not found")
        return wx_error(0, "deleted")

    def sub_departments(self, root):
        found, todo = [], [root]
        while todo:
            d = todo.pop(0)
            found.append(d)
            todo.extend(sorted(i for i, v in self.departments.items() if v["parentid"] == d))
        return found

    def user_list(self, req, p):
        try:
            department = int(p.get("department_id", ""))
        except ValueError:
            return wx_error(60003, "department not found")
        if department not in self.departments:
            return wx_error(60003, "department not found")
        departments = set(self.sub_departments(department) if p.get("fetch_child") == "1" else [department])
        status = int(p.get("status") or 0)
        users = [u for u in self.users.values() if departments & set(u["department"])
                 and (status == 0 or status & u["status"])]
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "userlist": users})

    # ---- departments ----

    def department_list(self, req, p):
        root = p.get("id")
        if root is None:
            ids = sorted(self.departments)
        else:
            if not root.isdigit() or int(root) not in self.departments:
                return wx_error(60003, "department not found")
            ids = self.sub_departments(int(root))
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "department": [self.departments[i] for i in ids]})

    def check_department(self, body, depart_id):
        name = body.get("name")
        if "name" in body and (not isinstance(name, str) or not 1 <= len(name) <= 32 or re.search(r"[\\:*?\"<>|]", name)):
            return wx_error(60001, "department length exceed limit")
        parent = body.get("parentid")
        if parent is not None:
            if not isinstance(parent, int) or parent not in self.departments:
                return wx_error(60004, "parent department not found")
            if depart_id is not None and parent in self.sub_departments(depart_id):
                return wx_error(60010, "department cannot be its own descendant")
        return None

    def department_create(self, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        if "name" not in body:
            return wx_error(60001, "department length exceed limit")
        if "parentid" not in body:
            return wx_error(60004, "parent department not found")
        failed = self.check_department(body, None)
        if failed:
            return failed
        if any(d["parentid"] == body["parentid"] and d["name"] == body["name"] for d in self.departments.values()):
            return wx_error(60008, "department existed")
        depart_id = body.get("id")
        if depart_id is None:
            depart_id = max(self.departments) + 1
        elif not isinstance(depart_id, int) or depart_id < 1:
            return wx_error(40097, "invalid args: id")
        elif depart_id in self.departments:
            return wx_error(60008, "department existed")
        order = body.get("order")
        self.departments[depart_id] = {"id": depart_id, "name": body["name"], "parentid": body["parentid"],
                                       "order": int(order) if str(order or "").isdigit() else 0}
        return json_answer(200, {"errcode": 0, "errmsg": "created", "id": depart_id})

    def department_update(self, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        depart = self.departments.get(body.get("id"))
        if depart is None:
            return wx_error(60003, "department not found")
        if depart["id"] == 1 and body.get("parentid") not in (None, 0):
            return wx_error(60004, "parent department not found")
        failed = self.check_department(dict(body, parentid=None) if depart["id"] == 1 else body, depart["id"])
        if failed:
            return failed
        name, parent = body.get("name", depart["name"]), body.get("parentid") or depart["parentid"]
        if any(d["parentid"] == parent and d["name"] == name and d["id"] != depart["id"] for d in self.departments.values()):
            return wx_error(60008, "department existed")
        depart.update(name=name, parentid=parent)
        if str(body.get("order") or "").isdigit():
            depart["order"] = int(body["order"])
        return wx_error(0, "updated")

    def department_delete(self, req, p):
        depart_id = int(p["id"]) if p.get("id", "").isdigit() else None
        if depart_id not in self.departments:
            return wx_error(60003, "department not found")
        if depart_id == 1:
            return wx_error(60123, "invalid party id: the root department cannot be deleted")
        if any(d["parentid"] == depart_id for d in self.departments.values()):
            return wx_error(60006, "department contains sub-department")
        if any(depart_id in u["department"] for u in self.users.values()):
            return wx_error(60005, "department contains user")
        del self.departments[depart_id]
        return wx_error(0, "deleted")

    # ---- media and messages ----

    def media_upload(self, req, p):
        kind = p.get("type")
        limits = {"image": 2 << 20, "voice": 2 << 20, "video": 10 << 20, "file": 20 << 20}
        if kind not in limits:
            return wx_error(40004, "invalid media type")
        message = BytesParser(policy=email_policy.default).parsebytes(
            b"Content-Type: " + req.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + req.body)
        part = next((m for m in message.iter_parts() if m.get_param("name", header="content-disposition") == "media"), None) \
            if message.is_multipart() else None
        data = part.get_payload(decode=True) if part is not None else None
        if not data:
            return wx_error(41005, "media data missing")
        if len(data) < 5 or len(data) > limits[kind]:
            return wx_error(40006, "invalid file size")
        media_id = "3" + WechatApi.new_id(60)
        self.media[media_id] = (kind, len(data))
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "type": kind, "media_id": media_id,
                                 "created_at": str(int(time.time()))})

    def message_send(self, req, p):
        body = wx_json_body(req)
        if body is None:
            return wx_error(47001, "data format error")
        if str(body.get("agentid")) != str(self.agent_id):
            return wx_error(40056, "invalid agentid")
        kind = body.get("msgtype")
        if kind == "text":
            if not (body.get("text") or {}).get("content"):
                return wx_error(41016, "missing content")
        elif kind in ("image", "voice", "video", "file"):
            media = self.media.get((body.get(kind) or {}).get("media_id"))
            if media is None or media[0] != kind:
                return wx_error(40007, "invalid media_id")
        else:
            return wx_error(40008, "invalid message type")
        names = {k: [x for x in (body.get(k) or "").split("|") if x] for k in ("touser", "toparty", "totag")}
        if not any(names.values()):
            return wx_error(40035, "invalid args: no receiver")
        every = names["touser"] == ["@all"]
        invalid = {"touser": [] if every else [u for u in names["touser"] if u not in self.users],
                   "toparty": [d for d in names["toparty"] if not d.isdigit() or int(d) not in self.departments],
                   "totag": names["totag"]}  # the stand-in has no tags
        if not every and all(len(invalid[k]) == len(names[k]) for k in names):
            return wx_error(81013, "user & party & tag all invalid")
        self.msgid += 1
        self.sent.append(dict(body, msgid=self.msgid, time=int(time.time())))
        return json_answer(200, {"errcode": 0, "errmsg": "ok", "invaliduser": "|".join(invalid["touser"]),
                                 "invalidparty": "|".join(invalid["toparty"]), "invalidtag": "|".join(invalid["totag"])})


class NotYet:
    """Placeholder for a host that is in the certificate and hosts file but has no stand-in yet."""

    def handle(self, req):
        return json_answer(404, {"errcode": 404, "errmsg": "no stand-in for this call yet: " + req.path})


HOSTS = {
    "dysmsapi.aliyuncs.com": AliyunSms(),
    "api.ai.qq.com": TencentOcr(),
    "api.weixin.qq.com": WechatApi(),
    "qyapi.weixin.qq.com": WechatWork(),
    "api.mch.weixin.qq.com": WechatPay(),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def route(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        target = HOSTS.get(host)
        try:
            if target is None:
                answer = json_answer(404, {"error": "unknown host " + repr(host)})
            else:
                answer = target.handle(Request(self.command, self.path, self.headers, body))
        except Exception as e:  # a stand-in bug should show up as a 500, not a dropped connection
            self.log_error("handler failed: %r", e)
            answer = json_answer(500, {"error": repr(e)})
        status, ctype, payload = answer
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    do_GET = do_POST = do_PUT = do_DELETE = route

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s %s\n" % (self.log_date_time_string(), self.headers.get("Host") if hasattr(self, "headers") else "-", fmt % args))


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):
        # One line instead of a traceback, e.g. for a client that does not trust the certificate.
        sys.stderr.write("connection from %s failed: %r\n" % (client_address[0], sys.exc_info()[1]))


def main():
    cert = os.environ.get("STUB_CERT", os.path.join(RUN_DIR, "stub-cert.pem"))
    key = os.environ.get("STUB_KEY", os.path.join(RUN_DIR, "stub-key.pem"))
    plain = Server(("127.0.0.1", 80), Handler)
    tls = Server(("127.0.0.1", 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    # Handshake happens in the request thread, so a slow client cannot block accept().
    tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    sys.stderr.write("stand-in serving %s on 127.0.0.1:80 and :443\n" % ", ".join(HOSTS))
    sys.stderr.flush()
    tls.serve_forever()


if __name__ == "__main__":
    main()
