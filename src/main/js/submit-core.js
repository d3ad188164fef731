// The submit engine: reads a .docx, checks what was left in it, looks up names and makes a trimmed
// copy. Runs in QuickJS after pako (zip inflate and deflate) and SubmitWords (the word table).
var SubmitCore = (function () {
  var LIMIT = 50; // lines a group lists before it says there are more

  // ---- UTF-8 (QuickJS has no TextEncoder / TextDecoder) ----

  function utf8Decode(b) {
    var out = [], chunk = [], i = 0;
    if (b.length >= 3 && b[0] === 0xef && b[1] === 0xbb && b[2] === 0xbf) i = 3;
    while (i < b.length) {
      var c = b[i++];
      if (c >= 0xf0) c = ((c & 7) << 18) | ((b[i++] & 63) << 12) | ((b[i++] & 63) << 6) | (b[i++] & 63);
      else if (c >= 0xe0) c = ((c & 15) << 12) | ((b[i++] & 63) << 6) | (b[i++] & 63);
      else if (c >= 0xc0) c = ((c & 31) << 6) | (b[i++] & 63);
      if (c > 0xffff) { c -= 0x10000; chunk.push(0xd800 + (c >> 10), 0xdc00 + (c & 1023)); } else chunk.push(c);
      if (chunk.length >= 8192) { out.push(String.fromCharCode.apply(null, chunk)); chunk = []; }
    }
    out.push(String.fromCharCode.apply(null, chunk));
    return out.join("");
  }

  function utf8Encode(s) {
    var b = new Uint8Array(s.length * 3), n = 0;
    for (var i = 0; i < s.length; i++) {
      var c = s.charCodeAt(i);
      if (c >= 0xd800 && c < 0xdc00 && i + 1 < s.length) c = 0x10000 + ((c - 0xd800) << 10) + (s.charCodeAt(++i) - 0xdc00);
      if (c < 0x80) b[n++] = c;
      else if (c < 0x800) { b[n++] = 0xc0 | (c >> 6); b[n++] = 0x80 | (c & 63); }
      else if (c < 0x10000) { b[n++] = 0xe0 | (c >> 12); b[n++] = 0x80 | ((c >> 6) & 63); b[n++] = 0x80 | (c & 63); }
      else { b[n++] = 0xf0 | (c >> 18); b[n++] = 0x80 | ((c >> 12) & 63); b[n++] = 0x80 | ((c >> 6) & 63); b[n++] = 0x80 | (c & 63); }
    }
    return b.slice(0, n);
  }

  // ---- Zip ----

  var CRC = (function () {
    var t = new Int32Array(256);
    for (var n = 0; n < 256; n++) {
      var c = n;
      for (var k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
      t[n] = c;
    }
    return t;
  })();

  function crc32(b) {
    var c = -1;
    for (var i = 0; i < b.length; i++) c = CRC[(c ^ b[i]) & 255] ^ (c >>> 8);
    return (c ^ -1) >>> 0;
  }

  function u16(b, i) { return b[i] | (b[i + 1] << 8); }
  function u32(b, i) { return (u16(b, i) + u16(b, i + 2) * 65536) >>> 0; }

  /** The entries of a zip, in order, from its central directory; null when it is not one. */
  function unzip(b) {
    var end = -1;
    for (var i = b.length - 22; i >= Math.max(0, b.length - 22 - 0xffff); i--) {
      if (u32(b, i) === 0x06054b50) { end = i; break; }
    }
    if (end < 0) return null;
    var count = u16(b, end + 10), pos = u32(b, end + 16), entries = [];
    for (var e = 0; e < count; e++) {
      if (pos + 46 > b.length || u32(b, pos) !== 0x02014b50) return null;
      var nameLen = u16(b, pos + 28), local = u32(b, pos + 42);
      var entry = {
        name: utf8Decode(b.subarray(pos + 46, pos + 46 + nameLen)),
        method: u16(b, pos + 10), crc: u32(b, pos + 16), size: u32(b, pos + 24),
      };
      var packed = u32(b, pos + 20);
      if (local + 30 > b.length || u32(b, local) !== 0x04034b50) return null;
      var start = local + 30 + u16(b, local + 26) + u16(b, local + 28);
      if (start + packed > b.length) return null;
      entry.raw = b.subarray(start, start + packed);
      entries.push(entry);
      pos += 46 + nameLen + u16(b, pos + 30) + u16(b, pos + 32);
    }
    return entries;
  }

  function unpack(entry) {
    if (entry.method === 0) return entry.raw;
    if (entry.method === 8) return pako.inflateRaw(entry.raw);
    throw new Error("zip method " + entry.method);
  }

  /** A zip of [entries]; an entry with `data` is deflated anew, the others keep their raw bytes. */
  function zip(entries) {
    var parts = [], central = [], offset = 0, size = 0;
    function header(sig, e, name, extra) {
      var h = new Uint8Array(sig === 0x04034b50 ? 30 : 46), at = sig === 0x04034b50 ? 0 : 2;
      function put16(i, v) { h[i] = v & 255; h[i + 1] = (v >>> 8) & 255; }
      function put32(i, v) { put16(i, v & 0xffff); put16(i + 2, v >>> 16); }
      put32(0, sig);
      if (at) put16(4, 20);
      put16(4 + at, 20); put16(6 + at, 0x0800); put16(8 + at, e.method);
      put16(10 + at, 0); put16(12 + at, 0x21); // 1980-01-01 00:00
      put32(14 + at, e.crc); put32(18 + at, e.raw.length); put32(22 + at, e.size);
      put16(26 + at, name.length);
      if (at) put32(42, extra);
      return h;
    }
    entries.forEach(function (e) {
      if (e.data) e = { name: e.name, method: 8, crc: crc32(e.data), size: e.data.length, raw: pako.deflateRaw(e.data) };
      var name = utf8Encode(e.name);
      parts.push(header(0x04034b50, e, name), name, e.raw);
      central.push(header(0x02014b50, e, name, offset), name);
      offset += 30 + name.length + e.raw.length;
    });
    central.forEach(function (c) { size += c.length; });
    var end = new Uint8Array(22);
    [[0, 0x06054b50, 4], [8, entries.length, 2], [10, entries.length, 2], [12, size, 4], [16, offset, 4]].forEach(function (f) {
      for (var i = 0; i < f[2]; i++) end[f[0] + i] = (f[1] >>> (8 * i)) & 255;
    });
    var pieces = parts.concat(central, [end]), n = 0;
    pieces.forEach(function (p) { n += p.length; });
    var out = new Uint8Array(n), at = 0;
    pieces.forEach(function (p) { out.set(p, at); at += p.length; });
    return out;
  }

  // ---- XML: a small tolerant tree of elements {n, a, c} and text strings ----

  function unescape(s) {
    return s.indexOf("&") < 0 ? s : s.replace(/&(#x[0-9a-fA-F]+|#[0-9]+|[a-z]+);/g, function (m, e) {
      if (e[0] === "#") return String.fromCodePoint(e[1] === "x" ? parseInt(e.slice(2), 16) : parseInt(e.slice(1), 10));
      return { lt: "<", gt: ">", amp: "&", quot: "\"", apos: "'" }[e] || m;
    });
  }

  function parse(xml) {
    var root = { n: "#root", a: {}, c: [] }, stack = [root], top = root, i = 0;
    var attr = /([^\s=]+)\s*=\s*("([^"]*)"|'([^']*)')/g;
    while (i < xml.length) {
      var lt = xml.indexOf("<", i);
      if (lt < 0) lt = xml.length;
      if (lt > i) top.c.push(unescape(xml.slice(i, lt)));
      if (lt >= xml.length) break;
      var close;
      if (xml.startsWith("<!--", lt)) close = xml.indexOf("-->", lt) + 3;
      else if (xml.startsWith("<![CDATA[", lt)) {
        close = xml.indexOf("]]>", lt) + 3;
        top.c.push(xml.slice(lt + 9, close - 3));
        i = close;
        continue;
      } else close = xml.indexOf(">", lt) + 1;
      if (close <= 0) throw new Error("xml");
      var tag = xml.slice(lt, close);
      if (tag[1] === "?" || tag[1] === "!") top.c.push({ raw: tag });
      else if (tag[1] === "/") {
        if (stack.length > 1) stack.pop();
        top = stack[stack.length - 1];
      } else {
        var m = /^<([^\s/>]+)/.exec(tag), el = { n: m[1], a: {}, c: [] }, am;
        attr.lastIndex = m[0].length;
        while ((am = attr.exec(tag))) el.a[am[1]] = unescape(am[3] !== undefined ? am[3] : am[4]);
        top.c.push(el);
        if (tag[tag.length - 2] !== "/") { stack.push(el); top = el; }
      }
      i = close;
    }
    return root;
  }

  function esc(s, attr) {
    s = s.replace(/&/g, "&amp;").replace(/</g, "&lt;");
    return attr ? s.replace(/"/g, "&quot;") : s.replace(/>/g, "&gt;");
  }

  function serialize(node) {
    var out = [];
    (function put(x) {
      if (typeof x === "string") { out.push(esc(x)); return; }
      if (x.raw) { out.push(x.raw); return; }
      if (x.n === "#root") { x.c.forEach(put); return; }
      out.push("<" + x.n);
      for (var k in x.a) out.push(" " + k + "=\"" + esc(x.a[k], true) + "\"");
      if (!x.c.length) { out.push("/>"); return; }
      out.push(">");
      x.c.forEach(put);
      out.push("</" + x.n + ">");
    })(node);
    return out.join("");
  }

  function local(name) { var i = name.indexOf(":"); return i < 0 ? name : name.slice(i + 1); }
  function kids(el, name) { return el.c.filter(function (x) { return x.n && local(x.n) === name; }); }
  function kid(el, name) { return kids(el, name)[0] || null; }
  function attr(el, name) {
    for (var k in el.a) if (local(k) === name) return el.a[k];
    return null;
  }


  /** Visits [el]'s tree in document order with its parent; [visit] returning false skips below. */
  function walk(el, visit) {
    el.c.forEach(function (x) { if (x.n && visit(x, el) !== false) walk(x, visit); });
  }

  /** Every element named in [names] below [el], in document order. */
  function all(el, names) {
    var out = [];
    walk(el, function (x) { if (names.indexOf(local(x.n)) >= 0) out.push(x); });
    return out;
  }

  /** The text of a subtree as the reader sees it with its changes accepted. */
  function textOf(el) {
    var out = [];
    walk(el, function (x) {
      var n = local(x.n);
      if (n === "del" || n === "moveFrom" || n === "instrText" || n === "rPr" || n === "pPr") return false;
      if (n === "t") out.push(x.c.join(""));
      else if (n === "tab") out.push("\t");
      else if (n === "br" || n === "cr") out.push("\n");
      else if (n === "noBreakHyphen") out.push("-");
    });
    return out.join("");
  }

  /** The changed text of a tracked change, deleted text included. */
  function changedText(el) {
    var out = [];
    walk(el, function (x) {
      var n = local(x.n);
      if (n === "t" || n === "delText") out.push(x.c.join(""));
    });
    return out.join("");
  }

  // ---- The document ----

  var doc = null; // the inspected document: {bytes, entries, part(name), body, paragraphs, fields, bookmarks}
  var lastCopy = null;
  var words = SubmitWords.en;

  function say(key, values) {
    var s = words[key] || SubmitWords.en[key] || key;
    for (var k in values || {}) s = s.split("{" + k + "}").join(values[k]);
    return s;
  }

  function short(s) {
    s = s.replace(/\s+/g, " ").trim();
    return s.length > 80 ? s.slice(0, 79) + "\u2026" : s;
  }

  /** A short piece of [text] that starts a little before [at]. */
  function around(text, at) {
    var from = Math.max(0, at - 30);
    return (from > 0 ? "\u2026" : "") + short(text.slice(from));
  }

  function open(bytes) {
    var entries = unzip(bytes);
    if (!entries) return null;
    var byName = {};
    entries.forEach(function (e) { byName[e.name] = e; });
    if (!byName["word/document.xml"]) return null;
    var d = { bytes: bytes, entries: entries, xml: {} };
    d.part = function (name) {
      if (!(name in d.xml)) d.xml[name] = byName[name] ? parse(utf8Decode(unpack(byName[name]))) : null;
      return d.xml[name];
    };
    d.body = kid(kid(d.part("word/document.xml"), "document") || { c: [] }, "body");
    if (!d.body) return null;
    read(d);
    return d;
  }

  /**
   * Paragraphs, fields and bookmarks of the body, deleted text left out. Tags every element with
   * its parent (up) and its paragraph (p). A paragraph's text stops at the paragraphs nested in it.
   */
  function read(d) {
    d.paragraphs = [];
    d.fields = [];
    d.bookmarks = {};
    var stack = [], para = null;
    function field(instr) { return { instr: instr, result: "", paragraph: para, parts: [] }; }
    (function visit(el, deleted) {
      el.c.forEach(function (x) {
        if (!x.n) return;
        var n = local(x.n), top = stack[stack.length - 1];
        x.up = el;
        x.p = para;
        if (n === "del" || n === "moveFrom" || deleted) { visit(x, true); return; }
        if (n === "p") {
          var outer = para;
          para = x.p = d.paragraphs.length;
          d.paragraphs.push({ el: x, text: "" });
          visit(x);
          d.paragraphs[x.p].text = textOf({ c: x.c.filter(function (y) { return !y.n || !all(y, ["p"]).length; }) });
          para = outer;
          return;
        }
        if (n === "bookmarkStart") d.bookmarks[attr(x, "name")] = true;
        if (n === "fldSimple") {
          var f = field(attr(x, "instr") || "");
          f.simple = x;
          f.result = textOf(x);
          d.fields.push(f);
        }
        var type = n === "fldChar" && attr(x, "fldCharType");
        if (type === "begin") stack.push(top = field(""));
        if (type === "separate" && top) top.separated = true;
        if ((type || n === "instrText") && top) top.parts.push(x);
        if (type === "end" && top) d.fields.push(stack.pop());
        if (n === "instrText" && top) top.instr += x.c.join("");
        if (n === "t") stack.forEach(function (f) { if (f.separated) f.result += x.c.join(""); });
        visit(x);
      });
    })(d.body);
    d.fields.forEach(function (f) { f.instr = f.instr.trim(); });
  }

  /** The body's text with its changes accepted: a deleted paragraph mark joins two paragraphs. */
  function visible(d) {
    return d.paragraphs.map(function (p) {
      var pPr = kid(p.el, "pPr"), rPr = pPr && kid(pPr, "rPr");
      return p.text + (rPr && kid(rPr, "del") ? "" : "\n");
    }).join("");
  }

  // ---- The checks ----

  function group(key, label, lines) {
    return { key: key, label: say(label), lines: lines.slice(0, LIMIT), more: lines.length > LIMIT };
  }

  function highlighted(d) {
    var lines = [];
    d.paragraphs.forEach(function (p, i) {
      var run = "";
      function flush() { if (run.trim()) lines.push({ text: "\u201c" + short(run) + "\u201d", paragraph: i }); run = ""; }
      walk(p.el, function (x) {
        var n = local(x.n);
        if (n === "p" || n === "del" || n === "moveFrom") return false;
        if (n !== "r") return;
        var rPr = kid(x, "rPr"), mark = rPr && kid(rPr, "highlight");
        if (mark && attr(mark, "val") !== "none") run += textOf(x);
        else if (textOf(x)) flush();
        return false;
      });
      flush();
    });
    return lines;
  }

  function broken(d) {
    var lines = [];
    d.fields.forEach(function (f) {
      var m = /^(REF|PAGEREF|NOTEREF)\s+"?([^\s"\\]+)/i.exec(f.instr);
      if (/^\s*Error!/.test(f.result)) lines.push({ text: say("lineBrokenError", { text: short(f.result) }), paragraph: f.paragraph });
      else if (m && !d.bookmarks[m[2]]) lines.push({ text: say("lineBrokenMissing", { text: m[2] }), paragraph: f.paragraph });
    });
    return lines;
  }

  /** References such as "Figure 3" or "Table 2" with no caption of that number. */
  function noSuchCaption(d) {
    var captions = {}, isCaption = [], numbered = [];
    d.fields.forEach(function (f) { if (/^SEQ\s/i.test(f.instr)) numbered[f.paragraph] = true; });
    d.paragraphs.forEach(function (p, i) {
      var pPr = kid(p.el, "pPr"), style = pPr && kid(pPr, "pStyle");
      var m = /^\s*(Figure|Table)\s+(\d+)/.exec(p.text);
      if ((style && /caption/i.test(attr(style, "val"))) || (m && numbered[i])) {
        isCaption[i] = true;
        if (m) captions[m[1] + " " + m[2]] = true;
      }
    });
    var lines = [], ref = /\b(Figure|Fig\.|Table)\s+(\d+)/g;
    d.paragraphs.forEach(function (p, i) {
      if (isCaption[i]) return;
      for (var m = ref.exec(p.text); m; m = ref.exec(p.text)) {
        if (!captions[(m[1] === "Fig." ? "Figure" : m[1]) + " " + m[2]]) lines.push({ text: "\u201c" + m[0] + "\u201d: " + around(p.text, m.index), paragraph: i });
      }
    });
    return lines;
  }

  var CHANGE = { ins: "lineInserted", del: "lineDeleted", moveFrom: "lineMoved", moveTo: "lineMoved" };
  var FORMAT = ["rPrChange", "pPrChange", "sectPrChange", "tblPrChange", "trPrChange", "tcPrChange", "tblGridChange", "numberingChange"];

  function changes(d) {
    var lines = [];
    function line(key, x, text) {
      lines.push({ text: say(key, { author: attr(x, "author") || say("nobody"), text: short(text) }), paragraph: x.p });
    }
    // [owner] is the nearest run or paragraph: a format change or a paragraph mark shows its text.
    (function visit(el, owner) {
      el.c.forEach(function (x) {
        if (!x.n) return;
        var n = local(x.n);
        if (CHANGE[n]) line(CHANGE[n], x, local(el.n) === "rPr" ? textOf(owner) : changedText(x));
        if (FORMAT.indexOf(n) >= 0) { line("lineFormatted", x, owner ? textOf(owner) : ""); return; }
        visit(x, n === "r" || n === "p" ? x : owner);
      });
    })(d.body, null);
    return lines;
  }

  function comments(d) {
    var part = d.part("word/comments.xml"), where = {};
    if (!part) return [];
    walk(d.body, function (x) {
      var n = local(x.n);
      if ((n === "commentRangeStart" || n === "commentReference") && !(attr(x, "id") in where)) where[attr(x, "id")] = x.p;
    });
    return all(part, ["comment"]).map(function (c) {
      var text = all(c, ["p"]).map(textOf).join(" ");
      var at = where[attr(c, "id")];
      return { text: say("lineComment", { author: attr(c, "author") || say("nobody"), text: short(text) }), paragraph: at === undefined ? null : at };
    });
  }

  /** What the file tells of its people: properties, and the authors of comments and changes. */
  function fileLeaks(d) {
    var leaks = [];
    function add(label, values) {
      values = values.filter(function (v, i) { return v && v.trim() && values.indexOf(v) === i; });
      if (values.length) leaks.push({ label: say(label), values: values });
    }
    function prop(part, name) {
      var p = d.part(part);
      return p ? all(p, [name]).map(function (e) { return e.c.join("").trim(); }) : [];
    }
    add("fileCreator", prop("docProps/core.xml", "creator"));
    add("fileLastModifiedBy", prop("docProps/core.xml", "lastModifiedBy"));
    add("fileCompany", prop("docProps/app.xml", "Company"));
    add("fileManager", prop("docProps/app.xml", "Manager"));
    var part = d.part("word/comments.xml");
    add("fileCommentAuthors", part ? all(part, ["comment"]).map(function (c) { return attr(c, "author"); }) : []);
    var authors = [];
    walk(d.body, function (x) {
      var n = local(x.n);
      if (CHANGE[n] || FORMAT.indexOf(n) >= 0) authors.push(attr(x, "author"));
    });
    add("fileChangeAuthors", authors);
    return leaks;
  }

  function identityOf(d, names) {
    var file = fileLeaks(d), text = [], inFile = false;
    var wanted = names.map(function (n) { return n.toLowerCase(); });
    function has(s) { return wanted.filter(function (n) { return s.toLowerCase().indexOf(n) >= 0; }).length > 0; }
    d.paragraphs.forEach(function (p, i) {
      if (!has(p.text)) return;
      var at = Math.min.apply(null, wanted.map(function (n) { var k = p.text.toLowerCase().indexOf(n); return k < 0 ? Infinity : k; }));
      text.push({ text: around(p.text, at), paragraph: i });
    });
    file.forEach(function (leak) { if (leak.values.some(has)) inFile = true; });
    return {
      file: file,
      text: text.slice(0, LIMIT),
      more: text.length > LIMIT,
      nothing: names.length && !text.length && !inFile ? say("idNothing") : null,
      noProperties: file.length ? null : say("idNoProperties"),
    };
  }

  function inspect(d) {
    var leftovers = [
      group("highlighted", "groupHighlighted", highlighted(d)),
      group("broken", "groupBroken", broken(d)),
      group("noSuchCaption", "groupNoSuchCaption", noSuchCaption(d)),
    ].filter(function (g) { return g.lines.length; });
    var cleanable = [
      group("changes", "groupChanges", changes(d)),
      group("comments", "groupComments", comments(d)),
    ].filter(function (g) { return g.lines.length; });
    var sections = [];
    if (leftovers.length) sections.push({ title: say("checkLeftovers"), lead: say("checkLeftoversLead"), groups: leftovers });
    if (cleanable.length) sections.push({ title: say("checkCleanable"), lead: say("checkCleanableLead"), groups: cleanable });
    return {
      looked: say("checkLooked", { paragraphs: String(d.paragraphs.length) }),
      nothing: sections.length ? null : say("checkNothing"),
      sections: sections,
      notChecked: say("checkNotChecked"),
      identity: identityOf(d, []),
    };
  }

  // ---- The copy ----

  function remove(el) { el.up.c.splice(el.up.c.indexOf(el), 1); }
  function unwrap(el) {
    el.c.forEach(function (x) { if (x.n) x.up = el.up; });
    el.up.c.splice.apply(el.up.c, [el.up.c.indexOf(el), 1].concat(el.c));
  }


  /** Drops runs left with nothing but their properties. */
  function dropEmptyRuns(el) {
    all(el, ["r"]).forEach(function (r) {
      if (!r.c.some(function (x) { return x.n && local(x.n) !== "rPr"; })) remove(r);
    });
  }

  function acceptChanges(d, report) {
    // A deleted paragraph mark joins its paragraph to the next one.
    all(d.body, ["p"]).forEach(function (p) {
      var pPr = kid(p, "pPr"), rPr = pPr && kid(pPr, "rPr"), gone = rPr && kid(rPr, "del");
      if (!gone) return;
      var after = p.up.c.slice(p.up.c.indexOf(p) + 1), next = after.filter(function (x) { return x.n && local(x.n) === "p"; })[0];
      remove(gone);
      report.deletionsAccepted++;
      if (!next) return;
      var content = p.c.filter(function (x) { return !x.n || local(x.n) !== "pPr"; }), nextPPr = kid(next, "pPr");
      content.forEach(function (x) { if (x.n) x.up = next; });
      next.c.splice.apply(next.c, [nextPPr ? next.c.indexOf(nextPPr) + 1 : 0, 0].concat(content));
      remove(p);
    });
    all(d.body, ["del", "moveFrom"]).forEach(function (x) { remove(x); report.deletionsAccepted++; });
    all(d.body, ["ins", "moveTo"]).reverse().forEach(function (x) {
      if (local(x.up.n) === "rPr") remove(x); else unwrap(x);
      report.insertionsAccepted++;
    });
    all(d.body, ["moveFromRangeStart", "moveFromRangeEnd", "moveToRangeStart", "moveToRangeEnd"]).forEach(remove);
    all(d.body, FORMAT).forEach(function (x) { remove(x); report.formatChangesAccepted++; });
  }

  var COMMENT_PARTS = /^word\/(comments(Extended|Ids|Extensible)?|people)\.xml$/;

  function removeComments(d, report) {
    var part = d.part("word/comments.xml");
    report.commentsRemoved = part ? all(part, ["comment"]).length : 0;
    all(d.body, ["commentRangeStart", "commentRangeEnd", "commentReference"]).forEach(remove);
    dropEmptyRuns(d.body);
    // The parts go, and with them their relationships and content types.
    ["[Content_Types].xml", "word/_rels/document.xml.rels"].forEach(function (name) {
      var tree = d.part(name);
      if (tree) tree.c.forEach(function (top) {
        if (top.n) top.c = top.c.filter(function (x) {
          return !x.n || !COMMENT_PARTS.test((attr(x, "Target") || attr(x, "PartName") || "").replace(/^\/?(word\/)?/, "word/"));
        });
      });
    });
    d.entries = d.entries.filter(function (e) {
      if (COMMENT_PARTS.test(e.name)) d.xml[e.name] = null;
      return !COMMENT_PARTS.test(e.name);
    });
  }

  var SECT_AFTER = ["pgNumType", "cols", "formProt", "vAlign", "noEndnote", "titlePg", "textDirection", "bidi", "rtlGutter", "docGrid", "printerSettings", "sectPrChange"];

  function lineNumbers(d, report) {
    var sections = all(d.body, ["sectPr"]).filter(function (s) {
      return s.up === d.body || (local(s.up.n) === "pPr" && local(s.up.up.n) === "p");
    });
    if (!sections.length) { sections = [{ n: "w:sectPr", a: {}, c: [] }]; d.body.c.push(sections[0]); }
    sections.forEach(function (s) {
      s.c = s.c.filter(function (x) { return !x.n || local(x.n) !== "lnNumType"; });
      var before = s.c.filter(function (x) { return x.n && SECT_AFTER.indexOf(local(x.n)) >= 0; })[0];
      s.c.splice(before ? s.c.indexOf(before) : s.c.length, 0, { n: "w:lnNumType", a: { "w:countBy": "1", "w:restart": "continuous" }, c: [] });
      report.sectionsNumbered++;
    });
  }

  function anonymous(d, report) {
    function clear(part, names) {
      var p = d.part(part);
      if (p) names.forEach(function (name) {
        all(p, [name]).forEach(function (e) { if (e.c.join("").trim()) { e.c = []; report.identityRemoved++; } });
      });
    }
    clear("docProps/core.xml", ["creator", "lastModifiedBy"]);
    clear("docProps/app.xml", ["Company", "Manager"]);
    // Authors of changes and comments; people.xml names the comments' authors once more.
    [d.body, d.part("word/comments.xml"), d.part("word/people.xml")].forEach(function (root) {
      if (root) walk(root, function (x) {
        for (var k in x.a) {
          var n = local(k);
          if (n === "initials") x.a[k] = "";
          if (n === "author" && x.a[k] && x.a[k] !== "Author") { x.a[k] = "Author"; report.identityRemoved++; }
        }
        if (local(x.n) === "presenceInfo") x.c = [];
      });
    });
    // Citation fields (add-in data and CITATION codes) become their plain result text.
    d.fields.forEach(function (f) {
      if (!/^(ADDIN|CITATION)\b/i.test(f.instr)) return;
      report.citationsUnlinked++;
      if (f.simple) unwrap(f.simple); else f.parts.forEach(remove);
    });
    dropEmptyRuns(d.body);
  }

  function copy(choices) {
    if (!choices.acceptChanges && !choices.removeComments && !choices.lineNumbers && !choices.anonymous) return { ok: false, error: "none" };
    if (!doc) return { ok: false, error: "nothing" };
    var d = open(doc.bytes); // a tree of its own, so the inspected document stays as it was
    var report = { insertionsAccepted: 0, deletionsAccepted: 0, formatChangesAccepted: 0, commentsRemoved: 0, citationsUnlinked: 0, identityRemoved: 0, sectionsNumbered: 0 };
    if (choices.acceptChanges) { acceptChanges(d, report); read(d); }
    if (choices.removeComments) removeComments(d, report);
    if (choices.lineNumbers) lineNumbers(d, report);
    if (choices.anonymous) anonymous(d, report);
    read(d);
    if (visible(d) !== visible(doc)) return { ok: false, error: "words" };
    lastCopy = zip(d.entries.map(function (e) {
      return d.xml[e.name] ? { name: e.name, data: utf8Encode(serialize(d.xml[e.name])) } : e;
    }));
    return { ok: true, report: report };
  }

  // ---- The contract ----

  function bytesOf(a) { return new Uint8Array(a.buffer, a.byteOffset, a.length); }

  return {
    api: 2,

    inspect: function (bytes, language) {
      words = SubmitWords[language] || SubmitWords.en;
      doc = null;
      lastCopy = null;
      try {
        var d = open(bytesOf(bytes).slice());
        if (!d) return JSON.stringify({ ok: false });
        doc = d;
        return JSON.stringify(inspect(d));
      } catch (e) {
        return JSON.stringify({ ok: false });
      }
    },

    identity: function (namesJson) {
      if (!doc) return null;
      var names = JSON.parse(namesJson).map(function (n) { return n.trim(); }).filter(function (n) { return n; });
      return JSON.stringify(identityOf(doc, names));
    },

    paragraph: function (index) {
      var p = doc && doc.paragraphs[index];
      return p ? p.text : null;
    },

    copy: function (choicesJson) {
      lastCopy = null;
      try {
        return JSON.stringify(copy(JSON.parse(choicesJson)));
      } catch (e) {
        return JSON.stringify({ ok: false, error: "failed" });
      }
    },

    takeCopy: function () {
      return lastCopy ? lastCopy.slice() : null;
    },

    languageFor: function (tag) {
      var t = String(tag || "").replace(/_/g, "-");
      if (SubmitWords[t]) return t;
      var base = t.split("-")[0].toLowerCase();
      return SubmitWords[base] ? base : "en";
    },

    strings: function (language) {
      return JSON.stringify(SubmitWords[language] || SubmitWords.en);
    },
  };
})();
