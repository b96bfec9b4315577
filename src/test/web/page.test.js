// The label page's Print, in headless Chromium, with a stand-in for the app's DenverMBP bridge.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { chromium } = require('playwright-core');

const START = 'https://appassets.androidplatform.net/assets/web/index.html';
const PAGE = fs.readFileSync(path.join(__dirname, '../../main/assets/web/index.html'));

test('Print hands the bridge an ESC/POS job with the label text as dark rows', async () => {
  const browser = await chromium.launch({
    executablePath: '/usr/bin/chromium',
    args: ['--headless', '--no-sandbox', '--disable-gpu', '--no-first-run', '--disable-background-networking',
      '--disable-component-update', '--disable-sync'],
  });
  try {
    const page = await browser.newPage();
    await page.route('**/*', (route) => route.request().url() === START
      ? route.fulfill({ contentType: 'text/html', body: PAGE })
      : route.fulfill({ status: 403, body: '' }));
    await page.addInitScript(() => {
      window.calls = [];
      window.DenverMBP = new Proxy({}, {
        get: (t, name) => (...args) => {
          window.calls.push([name, ...args]);
          return { takeShared: '', print: 'ok', isConnected: true }[name] ?? null;
        },
      });
    });
    await page.goto(START);
    await page.fill('#title', 'HALLO');
    await page.click('#print');
    const [, base64, pace] = await page.evaluate(() => window.calls.find((c) => c[0] === 'print'));
    assert.strictEqual(pace, 'yhk:56:15:1');

    const job = Buffer.from(base64, 'base64');
    assert.deepStrictEqual([...job.subarray(0, 6)], [0x1b, 0x40, 0x1d, 0x49, 0xf0, 30]);
    const rows = [];
    for (let pos = 6; pos < job.length;) {
      assert.deepStrictEqual([...job.subarray(pos, pos + 6)], [0x1d, 0x76, 0x30, 0, 48, 0]);
      const n = job[pos + 6] | (job[pos + 7] << 8);
      assert.ok(n >= 1 && n <= 8000);
      for (let r = 0; r < n; r++) rows.push(job.subarray(pos + 8 + r * 48, pos + 8 + (r + 1) * 48));
      pos += 8 + n * 48;
      assert.ok(pos <= job.length);
    }
    const dark = rows.map((r) => r.some((b) => b !== 0));
    // Margin above, the 30 px title below it, then 12 mm of blank feed (96 rows).
    assert.strictEqual(dark.indexOf(true) >= 6 && dark.indexOf(true) < 16, true);
    assert.ok(dark.filter(Boolean).length >= 15);
    assert.ok(dark.slice(-96).every((d) => !d));
    assert.ok(await page.isVisible('#cancel'));
  } finally {
    await browser.close();
  }
});
