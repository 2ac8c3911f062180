/*
파싱 예제입니다.
"/제목 주소"를 받으면 jsoup으로 그 웹 페이지를 불러와 제목을 답장합니다.
예: /제목 https://www.google.com
인터넷 권한이 필요하며, 오류가 나면 오류 내용을 답장합니다.
*/
function response(room, msg, sender, isGroupChat, replier, ImageDB, packageName) {
    if (msg.indexOf("/제목 ") == 0) {
        var url = msg.substring(4).trim();
        try {
            var doc = org.jsoup.Jsoup.connect(url).get();
            replier.reply(String(doc.title()));
        } catch (e) {
            replier.reply("파싱 실패: " + e);
        }
    }
}
