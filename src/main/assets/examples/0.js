/*
특정 말이 수신되면 반응하는 예제입니다.
받은 메시지가 "안녕"과 똑같으면 답장합니다.
*/
function response(room, msg, sender, isGroupChat, replier, ImageDB, packageName) {
    if (msg == "안녕") {
        replier.reply("안녕하세요!");
    }
    if (msg == "잘 자") {
        replier.reply(sender + "님, 안녕히 주무세요!");
    }
}
