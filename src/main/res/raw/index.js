// Export script that ExportActivity evaluates in the wish-history page: reads every wish record of each pool
// from the wish-history API with the page's own authkey and saves them as an .xlsx, one worksheet per pool.
// It may be evaluated more than once, so it declares nothing at the top level.
(function () {
    function addjs(src) {
        var script = document.createElement("script");
        script.src = src;
        script.type = "text/javascript";
        document.querySelector("head").appendChild(script);
    }
    if (typeof ExcelJS === "undefined") {
        addjs("https://lf6-cdn-tos.bytecdntp.com/cdn/expire-1-M/exceljs/4.2.1/exceljs.min.js");
    }
    if (typeof FileSaver === "undefined") {
        addjs("https://lf3-cdn-tos.bytecdntp.com/cdn/expire-1-M/FileSaver.js/2.0.5/FileSaver.min.js");
    }

    var api = "https://public-operation-hk4e.mihoyo.com/gacha_info/api/getGachaLog";
    var pools = [["301", "角色活动祈愿"], ["302", "武器活动祈愿"], ["200", "常驻祈愿"], ["100", "新手祈愿"], ["500", "集录祈愿"]];

    // All records of one pool, oldest first; the API answers newest first, 20 a page
    async function readPool(gachaType) {
        var records = [];
        var endId = "0";
        for (var page = 1; ; page++) {
            var params = new URLSearchParams(location.search);
            params.set("gacha_type", gachaType);
            params.set("page", page);
            params.set("size", "20");
            params.set("end_id", endId);
            var reply = await (await fetch(api + "?" + params)).json();
            if (reply.retcode !== 0) {
                throw new Error(reply.message);
            }
            var list = reply.data.list;
            records = records.concat(list);
            if (list.length < 20) {
                return records.reverse();
            }
            endId = list[list.length - 1].id;
        }
    }

    window.gachaExport = async function () {
        var workbook = new ExcelJS.Workbook();
        try {
            for (var i = 0; i < pools.length; i++) {
                var records = await readPool(pools[i][0]);
                var sheet = workbook.addWorksheet(pools[i][1]);
                sheet.addRow(["时间", "名称", "类别", "星级"]);
                records.forEach(function (r) {
                    sheet.addRow([r.time, r.name, r.item_type, r.rank_type]);
                });
            }
        } catch (e) {
            alert(e.message);
            return;
        }
        var buffer = await workbook.xlsx.writeBuffer();
        saveAs(new Blob([buffer], {type: "application/octet-stream"}), "祈愿记录.xlsx");
    };

    if (!document.getElementById("gachaExport")) {
        var button = document.createElement("button");
        button.id = "gachaExport";
        button.textContent = "导出";
        button.style.cssText = "position:fixed;top:8px;right:8px;z-index:9999;padding:8px 16px";
        button.onclick = window.gachaExport;
        document.body.appendChild(button);
    }
})();
