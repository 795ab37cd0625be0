const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");
const ExcelJS = require("exceljs");

const script = fs.readFileSync(__dirname + "/../../main/res/raw/index.js", "utf8");

// Runs index.js in the realm of ExcelJS, as a page would, with an API that answers with reply(searchParams)
function page(reply) {
    const saved = [], alerts = [], body = [];
    const context = Object.assign(globalThis, {
        ExcelJS, FileSaver: {}, location: {search: "?authkey=k%2B1&lang=zh-cn"},
        saveAs: blob => saved.push(blob),
        alert: message => alerts.push(message),
        fetch: async url => ({json: async () => reply(new URL(url).searchParams)}),
        document: {
            getElementById: id => body.find(e => e.id === id) || null,
            createElement: () => ({style: {}}),
            body: {appendChild: e => body.push(e)},
        },
    });
    context.window = context;
    vm.runInThisContext(script);
    return {context, saved, alerts, body};
}

test("exports every record of each pool, oldest first, through the page's button", async () => {
    const records = Array.from({length: 21}, (_, i) =>
        ({id: String(100 + i), time: "2024-01-01 00:00:" + (10 + i), name: "item" + i, item_type: "武器", rank_type: "3"}));
    const newestFirst = records.slice().reverse();
    const {saved, body} = page(params => {
        assert.strictEqual(params.get("authkey"), "k+1");
        assert.strictEqual(params.get("size"), "20");
        let list = [];
        if (params.get("gacha_type") === "301" && params.get("page") === "1") list = newestFirst.slice(0, 20);
        if (params.get("gacha_type") === "301" && params.get("end_id") === "101") list = newestFirst.slice(20);
        return {retcode: 0, message: "OK", data: {list}};
    });
    vm.runInThisContext(script);
    assert.strictEqual(body.length, 1);

    await body[0].onclick();

    assert.strictEqual(saved.length, 1);
    assert.strictEqual(saved[0].type, "application/octet-stream");
    const workbook = new ExcelJS.Workbook();
    await workbook.xlsx.load(await saved[0].arrayBuffer());
    assert.deepStrictEqual(workbook.worksheets.map(s => s.name), ["角色活动祈愿", "武器活动祈愿", "常驻祈愿", "新手祈愿", "集录祈愿"]);
    const sheet = workbook.getWorksheet("角色活动祈愿");
    assert.deepStrictEqual(sheet.getRow(1).values.slice(1), ["时间", "名称", "类别", "星级"]);
    assert.strictEqual(sheet.rowCount, 22);
    assert.deepStrictEqual(sheet.getRow(2).values.slice(1), ["2024-01-01 00:00:10", "item0", "武器", "3"]);
    assert.strictEqual(sheet.getRow(22).getCell(2).value, "item20");
});

test("an API error reaches alert and nothing is saved", async () => {
    const {context, saved, alerts} = page(() => ({retcode: -101, message: "authkey timeout", data: null}));
    await context.gachaExport();
    assert.deepStrictEqual(alerts, ["authkey timeout"]);
    assert.strictEqual(saved.length, 0);
});
