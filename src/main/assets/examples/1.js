/*
특정 말이 포함되면 반응하는 예제입니다.
받은 메시지에 "배고파"가 들어 있으면 답장합니다.
indexOf는 단어가 없으면 -1을 반환합니다.
*/
function response(room, msg, sender, isGroupChat, replier, ImageDB, packageName) {
    if (msg.indexOf("배고파") != -1) {
        replier.reply("밥 드세요!");
    }
}
