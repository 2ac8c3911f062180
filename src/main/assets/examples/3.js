/*
현재 날짜 및 시간을 알려주는 예제입니다.
"/시간"을 받으면 new Date()로 현재 시간을 구해서 답장합니다.
getMonth()는 0부터 시작하므로 1을 더합니다.
*/
function response(room, msg, sender, isGroupChat, replier, ImageDB, packageName) {
    if (msg == "/시간") {
        var now = new Date();
        var text = now.getFullYear() + "년 " + (now.getMonth() + 1) + "월 " + now.getDate() + "일 "
            + now.getHours() + "시 " + now.getMinutes() + "분";
        replier.reply(text);
    }
}
