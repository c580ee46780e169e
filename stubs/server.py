#!/usr/bin/env python3
"""Stand-in for the app's online OCR service and document preview service, on http://localhost:8765.
OCR by Debian's tesseract; a line whose cells are parted by two or more spaces is a table row."""
import base64, io, json, os, re, subprocess, tempfile, uuid, zipfile
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qs
from xml.sax.saxutils import escape

DIR = tempfile.mkdtemp(prefix="ocr-stub-")
TEXTS, PAGES = {}, {}
NS = "http://schemas.openxmlformats.org/"
OFFICE = "application/vnd.openxmlformats-officedocument.%s+xml"
TYPES = ('<Types xmlns="%spackage/2006/content-types"><Default Extension="rels" ContentType="application/vnd.openxmlformats-'
         'package.relationships+xml"/><Default Extension="xml" ContentType="%s"/>%%s</Types>' % (NS, OFFICE))
REL = ('<Relationships xmlns="%spackage/2006/relationships"><Relationship Id="rId1" '
       'Type="%sofficeDocument/2006/relationships/%%s" Target="%%s"/></Relationships>' % (NS, NS))


def ocr(image):
    with tempfile.NamedTemporaryFile(suffix=".png") as f:
        f.write(base64.b64decode(image))
        f.flush()
        run = subprocess.run(["tesseract", f.name, "stdout", "-c", "preserve_interword_spaces=1"],
                             capture_output=True, text=True)
    # None: the image can't be read; its task fails (status 4).
    return [line.strip() for line in run.stdout.splitlines() if line.strip()] if run.returncode == 0 else None


def cells(line):
    return re.split(r"\s{2,}", line)


def write(ext, parts):
    name = uuid.uuid4().hex + ext
    with zipfile.ZipFile(os.path.join(DIR, name), "w") as z:
        for part, text in parts.items():
            z.writestr(part, text)
    return "files/" + name


def docx(lines):
    body = "".join('<w:p><w:r><w:t xml:space="preserve">%s</w:t></w:r></w:p>' % escape(l) for l in lines)
    return write(".docx", {
        "[Content_Types].xml": TYPES % ("wordprocessingml.document.main", ""),
        "_rels/.rels": REL % ("officeDocument", "word/document.xml"),
        "word/document.xml": '<w:document xmlns:w="%swordprocessingml/2006/main"><w:body>%s</w:body></w:document>'
                             % (NS, body)})


def xlsx(lines):
    rows = "".join("<row>%s</row>" % "".join('<c t="inlineStr"><is><t>%s</t></is></c>' % escape(c) for c in cells(l))
                   for l in lines)
    main = 'xmlns="%sspreadsheetml/2006/main"' % NS
    return write(".xlsx", {
        "[Content_Types].xml": TYPES % ("spreadsheetml.worksheet", '<Override PartName="/xl/workbook.xml" ContentType="%s"/>'
                                        % OFFICE % "spreadsheetml.sheet.main"),
        "_rels/.rels": REL % ("officeDocument", "xl/workbook.xml"),
        "xl/workbook.xml": '<workbook %s xmlns:r="%sofficeDocument/2006/relationships"><sheets><sheet name="Sheet1" '
                           'sheetId="1" r:id="rId1"/></sheets></workbook>' % (main, NS),
        "xl/_rels/workbook.xml.rels": REL % ("worksheet", "worksheets/sheet1.xml"),
        "xl/worksheets/sheet1.xml": "<worksheet %s><sheetData>%s</sheetData></worksheet>" % (main, rows)})


def page(data, word):
    z = zipfile.ZipFile(io.BytesIO(data))
    xml = z.read("word/document.xml" if word else "xl/worksheets/sheet1.xml").decode()
    blocks = [re.findall(r"<(?:w:)?t(?: [^>]*)?>([^<]*)<", b) for b in re.findall(r"<w:p[ >].*?</w:p>|<row[ >].*?</row>", xml)]
    html = "".join("<p>%s</p>" % "".join(b) if word else "<tr><td>%s</td></tr>" % "</td><td>".join(b) for b in blocks)
    return ("<html><body>%s</body></html>" % (html if word else "<table>%s</table>" % html)).encode()


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, ctype="application/json", code=200):
        body = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def url(self, path):
        return "http://%s/%s" % (self.headers["Host"], path)

    def do_GET(self):
        kind, _, name = self.path.strip("/").rpartition("/")
        if kind == "files" and os.path.isfile(os.path.join(DIR, name)):
            with open(os.path.join(DIR, name), "rb") as f:
                return self.reply(f.read(), "application/octet-stream")
        if kind == "preview/view" and name in PAGES:
            return self.reply(PAGES[name], "text/html; charset=utf-8")
        self.reply({"error": "not found"}, code=404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        form = {k: v[0] for k, v in parse_qs(body.decode("latin-1")).items()}
        path = self.path.strip("/")
        if path in ("ocr/submit", "ocr/table/submit"):
            task = uuid.uuid4().hex
            TEXTS[task] = ocr(form["image"])
            return self.reply({"result": {"taskId": task} if path == "ocr/submit" else [{"taskId": task}]})
        if path == "ocr/query":
            lines = TEXTS[form["task_id"]]
            output = {}
            if any(len(cells(l)) > 1 for l in lines or []):
                output["excelUrl"] = self.url(xlsx(lines))
            elif lines:
                output["wordUrl"] = self.url(docx(lines))
            return self.reply({"result": {"taskId": form["task_id"], "status": 3 if lines is not None else 4, "output": output}})
        if path == "ocr/table/query":
            lines = TEXTS[form["request_id"]]
            return self.reply({"result": {"status": 3 if lines is not None else 4, "data": self.url(xlsx(lines)) if lines else None}})
        if path == "preview/upload":
            part = re.search(rb'name="file"; filename="[^"]*\.(docx|xlsx)".*?\r\n\r\n(.*)\r\n--', body, re.S)
            if not part:
                return self.reply({"data": None})
            key = uuid.uuid4().hex
            PAGES[key] = page(part[2], part[1] == b"docx")
            return self.reply({"data": {"url": self.url("preview/view/" + key)}})
        self.reply({"error": "not found"}, code=404)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8765), Handler).serve_forever()
