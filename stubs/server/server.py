#!/usr/bin/env python3
"""Stand-in for the video-surveillance server, which can't be had here.

It speaks the protocol the app uses (index.php: login, logout, pnregistration, and the camera
actions livebuttons, live_view_start/stop, audio_start/stop, the live buttons, setdefault, delay,
timeline2 and url), from the data file beside it, and hands out its own address as each camera's
confserver. State (tokens, buttons, defaults, notification tokens) lives as long as the process.

    python3 stubs/server/server.py [--port 18087] [--data stubs/server/data.json]
"""
import argparse
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Server:
    def __init__(self, data):
        self.users = {user["username"]: user for user in data["users"]}
        self.cameras = data["cameras"]
        self.waittime = data["waittime"]
        self.tokens = {}
        self.lock = threading.Lock()
        for cam in self.cameras.values():
            if cam["status"] != "down":
                cam["buttons"]["live_view"]["status"] = "1" if cam["status"] == "camon" else "0"

    def status(self, cam):
        if cam["status"] == "down":
            return "down"
        return "camon" if cam["buttons"]["live_view"]["status"] == "1" else "camoff"

    def user_subgroups(self, user):
        return [sub for group in user["groups"] for sub in group["subgroups"]]

    def login(self, p, base):
        user = self.users.get(p.get("username"))
        if user is None or user["password"] != p.get("password"):
            return fail("Invalid username or password")
        if self.tokens.get(p.get("oldtoken")) is user:
            del self.tokens[p["oldtoken"]]
        token = secrets.token_hex(16)
        self.tokens[token] = user
        return {"result": "1", "user_idx": user["user_idx"], "token": token, "data": [
            {"group_idx": group["group_idx"], "group_name": group["group_name"], "subgroups": [
                {"subgroup_idx": sub["subgroup_idx"], "subgroup_name": sub["subgroup_name"],
                 "cameras": [self.camera_json(cam_id, base) for cam_id in sub["cameras"]]}
                for sub in group["subgroups"]]}
            for group in user["groups"]]}

    def camera_json(self, cam_id, base):
        cam = self.cameras[cam_id]
        return {"camera_idx": cam_id, "camera_name": cam["name"], "is_default": cam["default"],
                "url": base + cam["stream"], "camerastatus": self.status(cam),
                "confserver": base + "/index.php", "aspectRatio": cam["aspectRatio"]}

    def live_buttons(self, cam_id, base):
        cam = self.cameras[cam_id]
        action_url = base + "/index.php?action=%s&camera_idx=" + cam_id + "&token="
        return {"result": "1", "camerastatus": self.status(cam),
                "setdefault_url": "NULL" if cam["default"] == "1" else action_url % "setdefault",
                "data": [{"action_name": name, "action_url": action_url % name,
                          "available": button["available"], "status": button["status"]}
                         for name, button in cam["buttons"].items()]}

    def handle(self, p, base):
        action = p.get("action")
        if action == "login":
            return self.login(p, base)
        user = self.tokens.get(p.get("token"))
        if user is None:
            return fail("Invalid or expired token")
        if action == "logout":
            del self.tokens[p["token"]]
            return {"result": "1"}
        if action == "pnregistration":
            user["notificationtoken"] = p.get("notificationtoken", "")
            print("pnregistration", user["username"], user["notificationtoken"], flush=True)
            return {"result": "1"}
        cam_id = p.get("camera_idx")
        subgroups = [sub for sub in self.user_subgroups(user) if cam_id in sub["cameras"]]
        if not subgroups:
            return fail("Unknown camera")
        cam = self.cameras[cam_id]
        buttons = cam["buttons"]
        if action == "delay":
            return {"result": "1", "waittime": self.waittime}
        if action == "timeline2":
            start, end = float(p["timeline_starttime"]), float(p["timeline_endtime"])
            return {"result": "1", "data": [{key: event[key] for key in "elrsp"}
                                            for event in cam["events"] if start <= event["p"] < end]}
        if action == "url":
            for event in cam["events"]:
                if str(event["l"]) == p.get("recording_log_idx") and event["r"] == 1:
                    return {"result": "1", "url": base + event["url"]}
            return fail("No recording for this event")
        if action in ("live_view_start", "live_view_stop", "audio_start", "audio_stop"):
            name, _, switch = action.rpartition("_")
            if buttons[name]["available"] != "1" or cam["status"] == "down":
                return fail("Not available for this camera")
            buttons[name]["status"] = "1" if switch == "start" else "0"
        elif action == "setdefault":
            for sub in subgroups:
                for other in sub["cameras"]:
                    self.cameras[other]["default"] = "0"
            cam["default"] = "1"
        elif action in buttons:
            if buttons[action]["available"] != "1":
                return fail("Not available for this camera")
            buttons[action]["status"] = "0" if buttons[action]["status"] == "1" else "1"
        elif action != "livebuttons":
            return fail("Unknown action")
        return self.live_buttons(cam_id, base)


def fail(error):
    return {"result": "0", "error": error}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(urlparse(self.path).query)

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())

    def answer(self, query):
        if urlparse(self.path).path != "/index.php":
            self.send_error(404)
            return
        params = {key: values[0] for key, values in parse_qs(query, keep_blank_values=True).items()}
        server = self.server.app
        with server.lock:
            reply = server.handle(params, "http://" + self.headers["Host"])
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18087)
    parser.add_argument("--data", default=__file__.rsplit("/", 1)[0] + "/data.json")
    args = parser.parse_args()
    with open(args.data) as f:
        app = Server(json.load(f))
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.app = app
    print("listening on 127.0.0.1:%d" % args.port, flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
